package standin.mapbox;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Mapbox's native renderer (libmapbox-gl, mapbox-android-sdk 9.2.0): the native peer
 * of a style source. It keeps the id, the URL or tiles given, and for GeoJSON sources the
 * features (given inline, or fetched from their URL), which querySourceFeatures and
 * NativeMapView's rendered-feature queries search. Vector and raster tiles are not decoded, so
 * their sources hold no features. Registered in src/test/resources/robolectric.properties, with a
 * nested shadow per source type.
 */
@Implements(value = Source.class, isInAndroidSdk = false)
public class ShadowSource {
    @RealObject
    protected Source realSource;

    String id;
    String type;
    String url;
    volatile List<Feature> features = Collections.emptyList();

    void init(String type, String id) {
        this.type = type;
        this.id = id;
        Peers.attach(realSource, Source.class);
    }

    @Implementation
    protected String nativeGetId() { return id; }

    @Implementation
    protected String nativeGetAttribution() { return ""; }

    void setFeatures(FeatureCollection collection) {
        List<Feature> list = collection == null || collection.features() == null ? new ArrayList<>() : collection.features();
        features = Collections.unmodifiableList(new ArrayList<>(list));
    }

    /** Sets the data from a GeoJSON text: a FeatureCollection, a Feature or a Geometry. */
    void setGeoJson(String json) {
        JsonElement element = com.google.gson.JsonParser.parseString(json);
        String kind = element.isJsonObject() && element.getAsJsonObject().has("type")
                ? element.getAsJsonObject().get("type").getAsString() : "";
        if ("FeatureCollection".equals(kind)) {
            setFeatures(FeatureCollection.fromJson(json));
        } else if ("Feature".equals(kind)) {
            setFeatures(FeatureCollection.fromFeature(Feature.fromJson(json)));
        } else {
            setFeatures(FeatureCollection.fromFeature(Feature.fromGeometry(Geometries.fromJson(json))));
        }
    }

    /** Fetches GeoJSON data from a URL on a worker thread, as the renderer's file source would. */
    void fetch(String url) {
        this.url = url;
        features = Collections.emptyList();
        Thread worker = new Thread(() -> {
            try {
                String data = Fetch.text(url);
                if (url.equals(this.url)) {
                    setGeoJson(data);
                }
            } catch (Exception ignored) {
                // an unreachable URL leaves the source without features, as the renderer does
            }
        }, "standin-geojson-fetch");
        worker.setDaemon(true);
        worker.start();
    }

    @Implements(value = GeoJsonSource.class, isInAndroidSdk = false)
    public static class GeoJson extends ShadowSource {
        @Implementation
        protected void initialize(String layerId, Object options) {
            init("geojson", layerId);
        }

        @Implementation
        protected void nativeSetUrl(String url) {
            fetch(url);
        }

        @Implementation
        protected String nativeGetUrl() {
            return url;
        }

        @Implementation
        protected void nativeSetGeoJsonString(String geoJson) {
            url = null;
            setGeoJson(geoJson);
        }

        @Implementation
        protected void nativeSetFeatureCollection(FeatureCollection geoJson) {
            url = null;
            setFeatures(geoJson);
        }

        @Implementation
        protected void nativeSetFeature(Feature feature) {
            url = null;
            setFeatures(FeatureCollection.fromFeature(feature));
        }

        @Implementation
        protected void nativeSetGeometry(Geometry geometry) {
            url = null;
            setFeatures(FeatureCollection.fromFeature(Feature.fromGeometry(geometry)));
        }

        @Implementation
        protected Feature[] querySourceFeatures(Object[] filter) {
            JsonElement expression = filter == null ? null : Json.toJson(filter);
            List<Feature> result = new ArrayList<>();
            for (Feature feature : features) {
                if (Filters.matches(expression, feature, Double.NaN)) {
                    result.add(feature);
                }
            }
            return result.toArray(new Feature[0]);
        }
    }

    @Implements(value = VectorSource.class, isInAndroidSdk = false)
    public static class Vector extends ShadowSource {
        @Implementation
        protected void initialize(String layerId, Object payload) {
            init("vector", layerId);
            url = payload instanceof String ? (String) payload : null;
        }

        @Implementation
        protected String nativeGetUrl() {
            return url;
        }

        @Implementation
        protected Feature[] querySourceFeatures(String[] sourceLayerId, Object[] filter) {
            return new Feature[0];
        }
    }

    @Implements(value = RasterSource.class, isInAndroidSdk = false)
    public static class Raster extends ShadowSource {
        @Implementation
        protected void initialize(String layerId, Object payload, int tileSize) {
            init("raster", layerId);
            url = payload instanceof String ? (String) payload : null;
        }

        @Implementation
        protected String nativeGetUrl() {
            return url;
        }
    }
}
