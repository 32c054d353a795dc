/*
 * Draws test geofence shapes on the map, grouped by an integer key that is also used as the
 * group's fill colour. addFeature finds or creates the group for a key and turns the MetaFeature's
 * geometry into a GeoJSON Feature tagged with building, layer index and local reference. It then
 * pushes the group's whole feature list to the OverlayRenderer under the group's own source id.
 * removeFeature drops the first feature that matches a MetaFeature's localRef and buildingRef,
 * then pushes that group's list again. All drawing goes through the renderer callbacks, and this
 * class only keeps the group lists.
 */
package com.fenrelio.sdk.maps;

import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class GeofenceTestOverlay {

    /**
     * Groups are searched linearly by key and are never removed, so each key keeps one group and
     * its ids for the life of the overlay.
     */
    private List<GeofenceGroup> groups = new ArrayList<>();
    private final OverlayRenderer listener;

    interface OverlayRenderer {
        void updateSource(String sourceId, FeatureCollection featureCollection);
        void addLayer(Layer layer);
        void removeSource(String sourceId);
    }

    private static class GeofenceGroup {

        private final FillLayer layer;
        private final String sourceId;
        private List<Feature> features = new ArrayList<>();
        private final int key;

        /**
         * Source and layer ids come from the key, e.g. key 5 gives "geofence-test-source-5" and
         * "geofence-test-layer-5". The building filter is fixed from the first feature's building
         * and floor, so later features with the same key but another building or floor still go
         * into the source yet do not match the layer filter.
         */
        private GeofenceGroup(int key, String buildingRef, int layerIndex) {
            this.sourceId = "geofence-test-source-" + key;
            this.key = key;
            layer = new FillLayer("geofence-test-layer-" + key, sourceId)
                    .withProperties(
                            PropertyFactory.fillColor(key)
                    );
            layer.setFilter(BuildingFilterExpressions.createBuildingFilter(buildingRef, layerIndex));
        }

        private FeatureCollection toCollection() {
            return FeatureCollection.fromFeatures(features);
        }
    }

    GeofenceTestOverlay(OverlayRenderer listener) {
        this.listener = listener;
    }

    private GeofenceGroup findOrCreateGroup(int key, String buildingRef, int layerIndex) {
        for (GeofenceGroup group : groups) {
            if (group.key == key) {
                return group;
            }
        }

        GeofenceGroup newGroup = new GeofenceGroup(key, buildingRef, layerIndex);
        groups.add(newGroup);
        return newGroup;
    }

    void addFeature(MetaFeature metaFeature, int key) {

        GeofenceGroup group = findOrCreateGroup(key, metaFeature.getBuildingRef(), metaFeature.getFloorIndex());

        listener.removeSource(group.sourceId);
        listener.addLayer(group.layer);

        JSONObject feature = new JSONObject();
        try {
            feature.put("type", "Feature");
            feature.put("geometry", metaFeature.getGeometryJson());
        } catch (JSONException e) {
            Monitor.e(e);
        }
        Feature geofenceTestFeature = createFeature(feature.toString(),
                metaFeature.getBuildingRef(),
                metaFeature.getFloorIndex(),
                metaFeature.getLocalRef());
        group.features.add(geofenceTestFeature);

        listener.updateSource(group.sourceId, group.toCollection());
    }

    /**
     * The properties set here are the ones the group filter compares (buildingRef, layerIndex) and
     * the ones removeFeature matches (localRef, buildingRef).
     */
    static Feature createFeature(String geoJSON, String buildingRef, int layerIndex, String localRef) {
        Feature f = Feature.fromJson(geoJSON);
        f.addProperty("buildingRef", new JsonPrimitive(buildingRef));
        f.addProperty("layerIndex", new JsonPrimitive(layerIndex));
        f.addProperty("localRef", new JsonPrimitive(localRef));
        return f;
    }

    void removeFeature(MetaFeature metaFeature) {
        for (GeofenceGroup group : groups) {
            for (Feature feature : group.features) {
                if (feature.getStringProperty("localRef").compareTo(metaFeature.getLocalRef()) == 0
                        && feature.getStringProperty("buildingRef").compareTo(metaFeature.getBuildingRef()) == 0) {
                    // Returning right after the removal stops the for-each iterator from advancing
                    // over the changed list, which would throw ConcurrentModificationException, so
                    // only the first match is removed.
                    group.features.remove(feature);
                    listener.updateSource(group.sourceId, group.toCollection());
                    return;
                }
            }
        }
    }
}
