/*
 * Places markers on the map by keeping one GeoJSON source per marker source id, each backed by a
 * holder listing its markers. addMarker first makes sure the source, a symbol layer reading from
 * it and the marker image exist in the map, then reuses a matching marker or creates one and
 * republishes the holder's whole feature collection to the source. Removing and refreshing
 * republish in the same way, and findMarkerAt hit-tests the recorded symbol layers on screen and
 * maps the feature found back to a marker by id or local reference.
 */
package com.fenrelio.sdk.maps;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.step;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;

class MarkerManager {

    private final FenrelioMap map;
    /**
     * One holder per source id, in the order the sources were first used.
     */
    private final List<MarkerHolder> holders = new ArrayList<>();
    /**
     * Ids of the symbol layers that findMarkerAt searches, whether reused or created here.
     */
    private final Set<String> layerIds = new HashSet<>();

    MarkerManager(FenrelioMap map) {
        this.map = map;
    }

    private MarkerHolder findHolder(MarkerOptions options) {
        String sourceId = options.getSourceId();
        for (MarkerHolder holder : holders) {
            if (holder.sourceId.equals(sourceId)) {
                return holder;
            }
        }
        return null;
    }

    private void ensureImage(MarkerOptions options) {
        // No image is added for the category_marker name or when no drawable resource is set, and
        // an image already in the map is kept.
        if (!options.getImageName().equals("category_marker") && options.getDrawableRes() != 0) {
            if (map.getImage(options.getImageName()) == null) {
                map.addImage(options.getImageName(), options.getDrawableRes());
            }
        }
    }

    private void ensureSource(MarkerOptions options) {
        if (!map.hasSource(options.getSourceId())) {
            Monitor.d("creating Source for " + options);
            GeoJsonSource source = new GeoJsonSource(options.getSourceId());
            map.addSource(source);
        }
    }

    private void ensureLayer(MarkerOptions options) {
        // Any existing symbol layer bound to the source is reused and recorded for hit-testing;
        // otherwise a new one is created, filtered by building reference and floor index.
        for (Layer layer : map.getLayers()) {
            if (layer instanceof SymbolLayer) {
                SymbolLayer symbolLayer = (SymbolLayer) layer;
                if (symbolLayer.getSourceId().equals(options.getSourceId())) {
                    layerIds.add(symbolLayer.getId());
                    return;
                }
            }
        }
        Monitor.d("creating SymbolLayer for " + options);
        addSymbolLayer(options, BuildingFilterExpressions.createBuildingFilter(options.getBuildingRef(), options.getFloorIndex()));
    }

    Marker addMarker(MarkerOptions options) {
        // The source is ensured first so that pushGeoJson below finds a GeoJsonSource for this id.
        ensureSource(options);
        ensureLayer(options);
        ensureImage(options);

        MarkerHolder holder = findHolder(options);

        if (holder == null) {
            holder = new MarkerHolder(options);
            holders.add(holder);
        }

        // A matching marker is returned as it is, without republishing the source.
        Marker marker = holder.findExisting(options);
        if (marker == null) {
            marker = Marker.create(options);
            holder.addMarker(marker);
            updateSource(options, holder);
        }
        return marker;
    }

    void removeMarkers(List<Marker> markers) {
        if(markers != null && !markers.isEmpty()) {
            for(Marker m : markers) {
                removeMarker(m);
            }
        }
    }

    List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for(MarkerHolder holder: holders) {
            markers.addAll(holder.markers);
        }
        return markers;
    }

    private void addSymbolLayer(MarkerOptions options, Expression filter) {
        // The layer id is the source id plus -layer, e.g. source pois gives pois-layer.
        String layerId = options.getSourceId() + "-layer";
        layerIds.add(layerId);
        SymbolLayer layer = new com.mapbox.mapboxsdk.style.layers.SymbolLayer(layerId, options.getSourceId());
        // Each icon's image comes from the feature property iconImage. With the step stops, at
        // zoom 17.2 opacity is 0 and size 0.5, at 18.4 opacity is 1 and size 0.75, and from 19 the
        // size is 1.
        layer.withProperties(
                iconImage(get("iconImage")),
                iconAllowOverlap(true),
                iconOpacity(
                        step(zoom(), 1.0f,
                                stop(17, 0),
                                stop(17.5, 1)
                        )
                ),
                iconSize(
                        step(
                                zoom(), 1.0f,
                                stop(16, 0.5),
                                stop(17, 0.5),
                                stop(18, 0.75),
                                stop(19, 1)
                        )
                )
        );
        // Below zoom 17 the layer is not drawn at all.
        layer.setMinZoom(17);
        layer.setFilter(filter);
        map.addLayer(layer);
    }

    private void updateSource(MarkerOptions options, MarkerHolder holder) {
        pushGeoJson(options.getSourceId(), holder);
    }

    private void pushGeoJson(String sourceId, MarkerHolder holder) {

        Source source = map.getSource(sourceId);
        // A source with this id that is not a GeoJsonSource is left untouched; otherwise its whole
        // content is replaced by the holder's markers.
        if (source instanceof GeoJsonSource) {
            GeoJsonSource geojson = (GeoJsonSource) source;
            FeatureCollection collection = holder.toFeatureCollection();
            geojson.setGeoJson(collection);
        }
    }

    // List adapters
    List<Marker> addMarkers(List<MarkerOptions> markerOptionsList) {
        List<Marker> markers = new ArrayList<>();
        // A null list gives an empty result; markers are returned in input order, including reused
        // ones.
        if(markerOptionsList != null) {
            for (MarkerOptions markerOptions : markerOptionsList) {
                markers.add(addMarker(markerOptions));
            }
        }
        return markers;
    }

    void removeMarker(Marker marker) {
        if (marker != null) {
            // The holder is found by the marker's source id; a marker whose source has no holder
            // is ignored.
            MarkerHolder holder = findHolder(marker.getMarkerOptions());
            if (holder != null) {
                holder.removeMarker(marker);
                updateSource(marker.getMarkerOptions(), holder);
            }
        }
    }

    void refresh() {
        // Empties every holder and publishes empty collections, while holders, sources and layers
        // stay in place for later markers.
        for (MarkerHolder styleLayer : holders) {
            styleLayer.clear();
            pushGeoJson(styleLayer.sourceId, styleLayer);
        }
    }

    Marker findMarkerAt(LatLng point) {

        if (!layerIds.isEmpty()) {

            // Converts the coordinate to a screen point and queries only the recorded layers; the
            // first feature whose isMarker property is true decides the result.
            PointF pointScreen = map.getMapboxMap().getProjection().toScreenLocation(point);
            List<Feature> features = map.getMapboxMap().queryRenderedFeatures(pointScreen, layerIds.toArray(new String[0]));

            for (Feature feature : features) {
                if (feature != null && feature.getBooleanProperty("isMarker")) {
                    return findMarker(feature.getStringProperty("id"), feature.getStringProperty("localRef"));
                }
            }
        }
        return null;
    }

    private Marker findMarker(String id, String localRef) {
        for (MarkerHolder markers : holders) {
            for (Marker marker : markers.markers) {
                String markerID = marker.getMarkerOptions().getId();
                // Ids match only when both are non-empty; otherwise equal local references also
                // match, and the first marker found in holder order wins.
                if ((!markerID.isEmpty() && !id.isEmpty() && markerID.compareTo(id) == 0) ||
                        (marker.getMarkerOptions().getLocalRef().compareTo(localRef) == 0)) {
                    return marker;
                }
            }
        }
        return null;
    }

    private static class MarkerHolder {

        private final String sourceId;
        private final List<Marker> markers = new ArrayList<>();

        private MarkerHolder(MarkerOptions options) {
            this.sourceId = options.getSourceId();
        }

        private void removeMarker(Marker marker) {
            markers.remove(marker);
        }

        private Marker findExisting(MarkerOptions options) {

            // A marker matches if its options are the same object, if both ids are non-empty and
            // equal, or if the local references are equal, checked in that order for each marker.
            for (Marker marker : markers) {

                // Fetch id from both.
                String id = options.getId();
                String gid = marker.getMarkerOptions().getId();

                // Accept marker if its exactly the same object (reference).
                if (marker.getMarkerOptions() == options) {
                    Monitor.d("marker exists: " + options);
                    return marker;
                }
                // Accept marker if id is provided and matches to the existing one.
                else if (!gid.isEmpty() && !id.isEmpty() && gid.compareTo(id) == 0) {
                    Monitor.d("marker exists: " + options);
                    return marker;
                }
                // Accept marker if localRef matches.
                else if (marker.getMarkerOptions().getLocalRef().compareTo(options.getLocalRef()) == 0) {
                    Monitor.d("marker exists: " + options);
                    return marker;
                }
            }
            return null;
        }

        private FeatureCollection toFeatureCollection() {
            // Features keep the order in which markers were added.
            Feature[] features = new Feature[markers.size()];
            for (int i = 0; i < markers.size(); i++) {
                features[i] = markers.get(i).getFeature();
            }
            return FeatureCollection.fromFeatures(features);
        }

        private void addMarker(Marker marker) {
            markers.add(marker);
        }

        private void clear() {
            markers.clear();
        }
    }
}
