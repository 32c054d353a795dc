/*
 * Declares the calls a map presenter can make on its view: camera moves, feature and floor
 * selection, loading state, facility cards and route start. All methods return void except
 * scrollToCard, which returns an int. Implementations get map and feature objects from the map SDK
 * and facility models from the app.
 */
package fi.weldevel.aaltospace.map;

import androidx.core.util.Pair;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.maps.FenrelioMap;
import com.fenrelio.sdk.meta.MetaFeature;

import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.models.Facility;

import java.util.List;

public interface FenrelioMapMvpView extends MvpView {
    void onMapReady(FenrelioMap map);

    void focusCamera(Location location);

    void loading(boolean isLoading);

    void focusCoordinates(LatLng coordinates, double zoomLevel);

    void selectFeature(MetaFeature feature);

    void selectMarkerAndCard(BaseFacility facilityMarker, MetaFeature associatedFeature);

    /**
     * The only method that returns a value to the presenter; this interface does not define what
     * the int means.
     */
    int scrollToCard(BaseFacility facilityCard, boolean animate);

    void focusDoorMetaFeature(MetaFeature door);

    void focusBuildingFeature(MetaFeature feature, boolean includeBearing);

    void showFloor(MetaFeature floor, MetaFeature bound, boolean isBackShown);

    /**
     * Facilities arrive paired with their map feature. The centre is a pair of doubles and the
     * zoom a boxed Double, so the types allow null there.
     */
    void setFacilitiesAndFeatures(List<Pair<MetaFeature, Facility>> facilities, Pair<Double, Double> centerPosition, Double defaultZoom);
    void onFacilityFocused();

    void onRoutingStarted(RoutePlan routePlan);

    void setFeatures(List<MetaFeature> features);

    void withFocusedFloorFacilities(List<Facility> floorFacilities, boolean isBackShown);
}
