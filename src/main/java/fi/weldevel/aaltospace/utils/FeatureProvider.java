/*
 * Loads building and point-of-interest meta features through asynchronous MetaLoader queries,
 * caches the latest building list, and turns features into GeoJSON plus symbol-layer options for
 * drawing markers on the map. Lookups that depend on buildings (findFloorName, getBuildingFeature,
 * getRefId) scan the cached list, so they miss until loadBuildings, getAllFeatures, getFeatures or
 * getCurrentLocationBuilding has filled it. Each building load replaces the whole list instead of
 * merging into it. Results reach callers only through the callback interfaces, after the loader's
 * own callback runs. The static helpers build the feature properties that layer filters select on,
 * and the annotation options for markers and tooltips.
 */
package fi.weldevel.aaltospace.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.core.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.location.LocationProvider;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.maps.FenrelioAnnotationOptions;
import com.fenrelio.sdk.maps.FenrelioLayerOptions;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaLoader;
import com.fenrelio.sdk.meta.MetaQuery;

import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Identity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.functions.Func1;

public class FeatureProvider {
    private final Context context;

    public enum MetaFeatureType {
        OBLENEX, OTHER
    }

    private static final String TAG = FeatureProvider.class.getName();

    /**
     * Latest building features from a BUILDINGS query. addBuildings replaces its contents whole,
     * and the lookup methods below read it.
     */
    private final List<MetaFeature> buildings = new ArrayList<>();
    /**
     * Point-of-interest lists keyed by building ref. When an entry exists for a ref,
     * getFeaturesWithBuildings returns it without starting a load.
     */
    private final HashMap<String, List<MetaFeature>> featureMap = new HashMap<>();

    /**
     * Set once per instance by the initializer below, which runs before the constructor body.
     * getCurrentLocationBuilding registers its listener on this provider and later removes it.
     */
    LocationProvider locationProvider;
    {
        locationProvider = LocationServices.getLocationProvider();
    }

    public FeatureProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns the live cached list, not a copy, so a later load changes what the caller already
     * holds.
     */
    public List<MetaFeature> getBuildingFeatures() {
        return buildings;
    }

    /**
     * Loads the points of interest of one building and calls back with the first whose id equals
     * id. If none match, callBack is never called. The query uses ctx, not the stored context.
     */
    public void findMetaFeature(Context ctx, String buildingRef, String id, SingleFeatureResult callBack) {
        MetaLoader.load(createMetaQueryBuilder(ctx, MetaQuery.DataType.POINTS_OF_INTEREST)
                .building(buildingRef)
                .build(), metaQueryResult -> {
            for (MetaFeature metaFeature : metaQueryResult.getMetaFeatures()) {
                if (metaFeature.getId().equals(id)) {
                    callBack.onFeature(metaFeature);
                    break;
                }
            }
        });
    }

    public interface BuildingFinder {
        Building findBuilding(String refId);
        String findFloorName(MetaFeature feature);
    }

    public interface SingleFeatureResult {
        void onFeature(MetaFeature feature);
    }

    /**
     * buildingFeature is null when no cached building matches the ref. building is null when the
     * call comes from getCurrentLocationBuilding.
     */
    public interface FeaturesListener {
        void onFeatures(MetaFeature buildingFeature, Building building, List<MetaFeature> features);
    }

    public interface AllFeaturesListener {
        void onAllFeatures(List<MetaFeature> features);
    }

    private static MetaQuery.Builder createMetaQueryBuilder(Context context, MetaQuery.DataType dataType) {
        return new MetaQuery.Builder(context, dataType);
    }

    /**
     * Returns at once and refreshes the cache only when the loader's callback runs. Reading
     * buildings right after this call may still give the old list.
     */
    public void loadBuildings() {
        MetaLoader.load(createMetaQueryBuilder(context, MetaQuery.DataType.BUILDINGS).build(), metaQueryResult -> {
            addBuildings(metaQueryResult.getMetaFeatures());
        });
    }

    /**
     * Finds the cached building whose ref matches, ignoring case. It then finds the position of
     * the feature's floor index in that building's floor index list and returns the floor name at
     * the same position. For example, indices {0,1,2}, names {"G","1","2"} and floor index 1 give
     * "1". The result is null when no building or floor matches, or when the name array is shorter
     * than the index array.
     */
    public String findFloorName(MetaFeature currentFeature) {
        for (MetaFeature feature : buildings) {
            if (feature.getBuildingRef().equalsIgnoreCase(currentFeature.getBuildingRef())) {
                for (int i = 0; i < feature.getFloorIndexList().length; i++) {
                    if (feature.getFloorIndexList()[i] == currentFeature.getFloorIndex()) {
                        try {
                            return feature.getFloorNameList()[i];
                        } catch (IndexOutOfBoundsException e) {
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Chains two loads: first buildings, to refresh the cache, then every point of interest with
     * no building restriction. The listener receives only the points of interest.
     */
    public void getAllFeatures(AllFeaturesListener listener) {
        MetaLoader.load(createMetaQueryBuilder(context, MetaQuery.DataType.BUILDINGS).build(), metaQueryResult -> {
            addBuildings(metaQueryResult.getMetaFeatures());
            MetaLoader.load(createMetaQueryBuilder(context, MetaQuery.DataType.POINTS_OF_INTEREST).build(), poiResult -> {
                listener.onAllFeatures(poiResult.getMetaFeatures());
            });
        });
    }

    /**
     * Serves a building's points of interest from featureMap when an entry exists. Otherwise it
     * loads them for refId and hands the loaded list straight to the listener.
     */
    private void getFeaturesWithBuildings(final String refId, final FeaturesListener listener, final Building building,
                                          final MetaFeature buildingFeature) {
        if (featureMap.get(refId) == null) {
            MetaLoader.load(createMetaQueryBuilder(context, MetaQuery.DataType.POINTS_OF_INTEREST).building(refId).build(), result ->
                    listener.onFeatures(buildingFeature, building, result.getMetaFeatures())
            );
        }
        else {
            listener.onFeatures(buildingFeature, building, featureMap.get(refId));
        }
    }

    /**
     * Resolves the building's ref id against the cached buildings, so the cache must already be
     * loaded; getFeatures ensures this before calling.
     */
    private void getFeaturesWithBuildings(final Building building, final FeaturesListener listener) {
        String refId = getRefId(building);
        getFeaturesWithBuildings(refId, listener,building,getBuildingFeature(refId));
    }

    /**
     * Loads buildings only when the cache is empty and otherwise reuses it, so a non-empty but old
     * cache is not refreshed here.
     */
    public void getFeatures(final Building building, final FeaturesListener listener) {
        if (buildings.size() == 0) {
            MetaLoader.load(createMetaQueryBuilder(context, MetaQuery.DataType.BUILDINGS).build(), result -> {
                addBuildings(result.getMetaFeatures());
                getFeaturesWithBuildings(building, listener);
            });
        } else {
            getFeaturesWithBuildings(building, listener);
        }
    }

    /**
     * Clears and refills the same list object, so references returned by getBuildingFeatures see
     * the new contents.
     */
    private void addBuildings(List<MetaFeature> newBuildings){
        buildings.clear();
        buildings.addAll(newBuildings);
    }

    public interface InternalLocationListener{
        void onLocation(Location location);
    }

    /**
     * Listens for location updates until one carries a building ref. It then unregisters, reports
     * that location, reloads buildings and delivers that building's points of interest with a null
     * Building. Updates without a building ref are ignored, so while none arrives the listener
     * stays registered.
     */
    public void getCurrentLocationBuilding(final FeaturesListener listener, final InternalLocationListener internalLocationListener){
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if(!location.hasBuildingRef()){
                    return;
                }
                // Unregistering first means only the first location with a building ref triggers
                // the loads below.
                locationProvider.removeLocationUpdates(this);
                internalLocationListener.onLocation(location); //Inform that a location with a building was found.
                MetaLoader.load(createMetaQueryBuilder(context, MetaQuery.DataType.BUILDINGS).build(), result -> {
                    addBuildings(result.getMetaFeatures());
                    // No Building object is known here, so null is passed. getBuildingFeature
                    // matches the location's ref against either a building's ref or its id.
                    getFeaturesWithBuildings(location.getBuildingRef(), listener,null,getBuildingFeature(location.getBuildingRef()));
                });
            }

            @Override
            public void onProviderDisabled(String provider) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onStatusChanged(String provider, int current, Bundle bundle) {}
        };
        locationProvider.requestLocationUpdates(locationListener);
    }

    private String getRefId(Building building) {
        return building.refIdFromFeatures(buildings);
    }

    /**
     * Returns the first cached building whose building ref or id equals buildingRef. A null input
     * or no match gives null.
     */
    public MetaFeature getBuildingFeature(String buildingRef){
        if(buildingRef == null){
            return null;
        }
        for(MetaFeature feature : buildings){
            if(feature.getBuildingRef().equals(buildingRef) || feature.getId().equals(buildingRef)){
                return feature;
            }
        }
        return null;
    }
    /**
     * Builds one point feature per meta feature, keeping list order, with longitude first as
     * GeoJSON points require. An empty list gives an empty collection.
     */
    public static FeatureCollection toFeatureCollection(List<MetaFeature> all, MetaFeatureType type) {
        Feature[] features = new Feature[all.size()];
        for (int i = 0; i < all.size(); i++) {
            MetaFeature metaFeature = all.get(i);
            features[i] = Feature.fromGeometry(Point.fromLngLat(metaFeature.getLongitude(), metaFeature.getLatitude()), FeatureProvider.featureProperties(metaFeature, type));
        }
        return FeatureCollection.fromFeatures(features);
    }

    /**
     * Each pair's meta feature supplies the position, floor and refs, and its facility supplies
     * title, status and flags. buildingIsOpen decides the closed and reservable values.
     */
    public static FeatureCollection toFeatureCollection(Context context, List<Pair<MetaFeature, Facility>> all, Func1<Facility, Boolean> buildingIsOpen) {
        Feature[] features = new Feature[all.size()];
        for (int i = 0; i < all.size(); i++) {
            MetaFeature metaFeature = all.get(i).first;
            Facility facility = all.get(i).second;
            features[i] = Feature.fromGeometry(Point.fromLngLat(metaFeature.getLongitude(), metaFeature.getLatitude())
                    , FeatureProvider.facilityFeatureProperties(context, metaFeature, facility, buildingIsOpen));
        }
        return FeatureCollection.fromFeatures(features);
    }
    /**
     * Layer filters select on "type", "layerIndex" (the floor index) and "buildingRef". "type"
     * keeps Oblenex markers separate from other feature markers.
     */
    private static JsonObject featureProperties(MetaFeature metaFeature, MetaFeatureType type) {
        JsonObject properties = new JsonObject();
        properties.add("title", new JsonPrimitive(metaFeature.getTitle()));
        // OBLENEX gives "feature-oblenex-marker"; any other type, null included, gives
        // "feature-marker".
        if(type == MetaFeatureType.OBLENEX) {
            properties.add("type", new JsonPrimitive("feature-oblenex-marker"));
        }
        else {
            properties.add("type", new JsonPrimitive("feature-marker"));
        }
        properties.add("localRef", new JsonPrimitive(metaFeature.getLocalRef()));
        properties.add("layerIndex", new JsonPrimitive(metaFeature.getFloorIndex()));
        properties.add("buildingRef", new JsonPrimitive(metaFeature.getBuildingRef()));
        properties.add("id", new JsonPrimitive(metaFeature.getId()));
        return properties;
    }

    /**
     * closed is the negation of buildingIsOpen. reservable needs all three of these: a set
     * identity, the facility accepting that identity, and an open building. The && chain stops
     * early, so buildingIsOpen runs a second time only when the first two hold.
     */
    private static JsonObject facilityFeatureProperties(Context context, MetaFeature metaFeature, Facility facility, Func1<Facility, Boolean> buildingIsOpen) {
        JsonObject properties = new JsonObject();
        // The map fragment and presenter read a facility marker's title as the facility's space id.
        properties.add("title", new JsonPrimitive(facility.getSpaceId()));
        properties.add("type", new JsonPrimitive("facility-marker"));
        properties.add("status", new JsonPrimitive(facility.getStatus()));
        properties.add("closed", new JsonPrimitive(!buildingIsOpen.call(facility)));
        // Read for each feature, so an identity set later takes effect the next time a collection
        // is built.
        Identity identity = SpaceApplication.getIdentityIfSet(context);
        properties.add("reservable", new JsonPrimitive(
                identity != null && facility.canReserve(identity) && buildingIsOpen.call(facility)
        ));
        properties.add("localRef", new JsonPrimitive(metaFeature.getLocalRef()));
        properties.add("layerIndex", new JsonPrimitive(metaFeature.getFloorIndex()));
        properties.add("buildingRef", new JsonPrimitive(metaFeature.getBuildingRef()));
        properties.add("id", new JsonPrimitive(metaFeature.getId()));
        return properties;
    }

    /**
     * Symbol layer whose icons may overlap and are offset 20 along y. A null filter leaves the
     * layer unfiltered.
     */
    public static FenrelioAnnotationOptions createSymbolLayerOption(String sourceId, String iconImageName, String layerId, Expression filterStatement) {
        FenrelioAnnotationOptions.Builder builder = new FenrelioAnnotationOptions.Builder();
        FenrelioLayerOptions layerOptions = new FenrelioLayerOptions();
        if (filterStatement != null) {
            layerOptions.withFilterStatement(filterStatement);
        }
        layerOptions.withSymbolLayer(
                new SymbolLayer(layerId, sourceId)
                        .withProperties(
                                PropertyFactory.iconImage(iconImageName),
                                PropertyFactory.iconOffset(new Float[]{0f, 20f}),
                                PropertyFactory.iconAllowOverlap(true)
                        )
        );
        builder.withFenrelioLayerOptions(layerOptions);
        return builder.build();
    }

    /**
     * Like createSymbolLayerOption but with no icon offset, and the layer is hidden below zoom 17.
     */
    public static FenrelioAnnotationOptions createSymbolLayerOptionForOblenex(String sourceId, String iconImageName, String layerId, Expression filterStatement) {
        FenrelioAnnotationOptions.Builder builder = new FenrelioAnnotationOptions.Builder();
        FenrelioLayerOptions layerOptions = new FenrelioLayerOptions();
        if (filterStatement != null) {
            layerOptions.withFilterStatement(filterStatement);
        }
        SymbolLayer symbolLayer = new SymbolLayer(layerId, sourceId)
                .withProperties(
                        PropertyFactory.iconImage(iconImageName),
                        PropertyFactory.iconOffset(new Float[]{0f, 0f}),
                        PropertyFactory.iconAllowOverlap(true)
                );
        symbolLayer.setMinZoom(17);
        layerOptions.withSymbolLayer(symbolLayer);
        builder.withFenrelioLayerOptions(layerOptions);
        return builder.build();
    }

    /**
     * Sets only the icon image, so overlap and offset keep the symbol layer's defaults.
     */
    public static FenrelioAnnotationOptions createSymbolLayerOptionForFeature(String sourceId, String iconImageName, String layerId, Expression filterStatement) {
        FenrelioAnnotationOptions.Builder builder = new FenrelioAnnotationOptions.Builder();
        FenrelioLayerOptions layerOptions = new FenrelioLayerOptions();
        layerOptions.withFilterStatement(filterStatement);
        layerOptions.withSymbolLayer(
                new SymbolLayer(layerId, sourceId)
                        .withProperties(
                                PropertyFactory.iconImage(iconImageName)
                        )
        );
        builder.withFenrelioLayerOptions(layerOptions);
        return builder.build();
    }

    /**
     * Tooltip layer with a fixed location-marker icon anchored at its bottom edge and shifted 5 up
     * on y, so it sits above the point.
     */
    public static FenrelioAnnotationOptions createFacilityTooltip(String sourceId, String layerId, Expression filterStatement) {
        FenrelioAnnotationOptions.Builder builder = new FenrelioAnnotationOptions.Builder();
        FenrelioLayerOptions layerOptions = new FenrelioLayerOptions();
        layerOptions.withFilterStatement(filterStatement);
        layerOptions.withSymbolLayer(
                new SymbolLayer(layerId, sourceId)
                        .withProperties(
                                PropertyFactory.iconImage("map-marker-location-icon"),
                                PropertyFactory.iconAnchor("bottom"),
                                PropertyFactory.iconOffset(new Float[]{0f, -5f})
                        )
        );
        builder.withFenrelioLayerOptions(layerOptions);
        return builder.build();
    }
}
