/*
 * Connects the indoor map to building and facility data. When the map becomes ready, after a
 * search, a door, floor or building selection, or an indoor level change, it resolves the building
 * and loads that building's map features through the feature provider and its facilities through
 * the data provider. handlePOIResults pairs the two lists into results and nonFacilityFeatures and
 * pushes them to the attached view. Marker, info-window, card and routing calls later look
 * facilities up in those same lists. A searched facility or feature waits in a field until the
 * next handlePOIResults run, which focuses or routes to it and then clears it.
 */
package fi.weldevel.aaltospace.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.sdk.directions.RoutePlan;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.maps.OnMapReadyCallback;
import com.fenrelio.sdk.maps.FenrelioMap;
import com.fenrelio.sdk.maps.model.IndoorBuilding;
import com.fenrelio.sdk.maps.model.IndoorLevel;
import com.fenrelio.sdk.meta.MetaFeature;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.ReductorPresenter;
import fi.weldevel.aaltospace.models.AvailabilityType;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Door;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.utils.FeatureProvider;
import fi.weldevel.aaltospace.utils.LocationChecker;
import fi.weldevel.aaltospace.utils.RxUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class FenrelioMapPresenter extends ReductorPresenter<FenrelioMapMvpView>
        implements OnMapReadyCallback, FenrelioMap.OnIndoorStateChangeListener {

    /**
     * Used both as the log tag and as the label passed to RxUtils.error in every subscription
     * here.
     */
    private static final String TAG = FenrelioMapPresenter.class.getName();
    /**
     * Latitude first, longitude second. onMapReady uses it for the first camera move, and
     * handlePOIResults falls back to it when a camera update has no building feature.
     */
    private static final Pair<Double, Double> DEFAULT_COORDINATES =
            new Pair<>(60.18518125091546, 24.82652416694816);

    private final DataStore store;
    private final FeatureProvider featureProvider;
    private final DataProvider provider;
    private final LocationChecker locationChecker;

    /**
     * to be searched stuff
     */
    private BaseFacility searchedFacility;
    /**
     * Together with searchedFacility, set by onSearchResult and cleared at the end of the next
     * handlePOIResults. While either is set, onMapReady loads the searched building instead of the
     * one at the current location.
     */
    private MetaFeature searchedFeature;
    /**
     * Read only in handlePOIResults while searchedFacility is set; true starts a route to that
     * facility before it is focused.
     */
    private boolean startRouting;

    /**
     * Replaced whenever the constructor's getBuildings subscription emits; until then it is the
     * empty list.
     */
    private List<Building> buildings = new ArrayList<>();

    /**
     * Pairs of map feature and facility from the latest handlePOIResults run. findFeature,
     * findFacilityById and setRoute(BaseFacility) search only this list, so they find nothing
     * before a building has loaded.
     */
    private final List<Pair<MetaFeature, Facility>> results = new ArrayList<>();
    /**
     * Features from the latest load that matched no facility, passed to the view separately from
     * the pairs.
     */
    private final List<MetaFeature> nonFacilityFeatures = new ArrayList<>();


    /**
     * Set in onIndoorLevelActivated once the building resolves; while it is null,
     * getCurrentBuildingAndFloor returns null.
     */
    private IndoorBuilding selectedIndoorBuilding;

    IndoorBuilding getSelectedIndoorBuilding() {

        return selectedIndoorBuilding;

    }

    /**
     * Set together with selectedIndoorBuilding and used to fetch that building's features and the
     * active floor's facilities.
     */
    private Building selectedBuilding;

    /**
     * Starts two loads at construction, the building model cache and the building list. It also
     * builds the location checker with a fixed fallback location.
     */
    public FenrelioMapPresenter(Context context, DataStore store, FeatureProvider featureProvider, DataProvider provider) {
        super(context);
        this.store = store;
        this.featureProvider = featureProvider;
        this.provider = provider;

        // default location for the location checker
        Location defaultLocation = new Location("");
        // Fallback coordinates handed to LocationChecker together with the platform location
        // provider.
        defaultLocation.setLatitude(60.186526);
        defaultLocation.setLongitude(24.828457);

        this.locationChecker = new LocationChecker(context, defaultLocation,
                LocationServices.getLocationProvider());

        /*
         lets preload the building model cache
         */
        featureProvider.loadBuildings();


        // Errors are only logged, so buildings stays empty if this load fails.
        provider
                .getBuildings()
                .subscribe(
                        buildings -> {
                            this.buildings = buildings;
                        },
                        RxUtils.error(TAG)
                );

    }

    boolean hasLocation() {

        return locationChecker.hasLocation();

    }

    /**
     * Starts location updates in the checker; pauseTracking stops them.
     */
    void setupLocationTracking() {

        locationChecker.start();

    }

    void pauseTracking() {

        locationChecker.pause();

    }


    /**
     * Registers this presenter for indoor state changes, which is what makes
     * onIndoorLevelActivated run. It then moves the camera to DEFAULT_COORDINATES at zoom 13.406
     * before any building is loaded.
     */
    @Override
    public void onMapReady(FenrelioMap fenrelioMap) {

        fenrelioMap.setOnIndoorStateChangeListener(this);
        fenrelioMap.setMyLocationEnabled(true);

        ifViewAttached(v -> v.onMapReady(fenrelioMap));
        ifViewAttached(v -> v.focusCoordinates(new LatLng(DEFAULT_COORDINATES.first,
                DEFAULT_COORDINATES.second), 13.406));


        //checks on what building we are
        if (!provider.hasCurrentBuilding() && searchedFacility == null && searchedFeature == null) {


            // Takes the current-location path only when there is no current building and no
            // pending search. The first callback receives the building feature, building and
            // features. The second receives a location and only moves the camera.
            featureProvider.getCurrentLocationBuilding((buildingFeature, building, features) -> {


                provider
                        .findBuildingByBuildingFeature(buildingFeature)
                        .subscribe(
                                proxy -> {


                                    // Passing false leaves the camera where focusCamera or the
                                    // default focus put it.
                                    handlePOIResults(features, buildingFeature, proxy, false);


                                },
                                Throwable::printStackTrace
                        );


            }, location -> {

                ifViewAttached(t -> t.focusCamera(location));


            });


        } else {

            // If both searches are pending, the facility search wins; the feature stays set until
            // handlePOIResults clears it.
            if (searchedFacility != null) {
                //user has selected facility via the UI (from search)
                loadCurrentBuildingPOIS(searchedFacility);
            } else if (searchedFeature != null) {

                loadBuildingPOISWithFeature(searchedFeature);

            }


        }


    }

    /**
     * Every availability type other than Closed counts as open.
     */
    boolean isOpen(Facility facility) {
        return facility.getAvailability().getType() != AvailabilityType.Closed;
    }


    /**
     * Resolves the building from the facility's building code and loads its features. It shows the
     * floor of the feature matching the facility, then runs handlePOIResults, which still sees the
     * pending search and focuses or routes to it.
     */
    private void loadCurrentBuildingPOIS(BaseFacility selected) {

        provider
                .getBuilding(selected.getBuildingCode())
                .subscribe(

                        building -> {


                            featureProvider.getFeatures(building, (buildingFeature, _building, featureList) -> {

                                // may be null when no feature matches
                                MetaFeature feature = findMatchingFeature(featureList, selected);


                                /*
                                show the floor of the matching feature
                                 */
                                ifViewAttached(t -> t.showFloor(buildingFeature, feature, true));
                                // The camera is not moved here; the focus comes from justFocus
                                // inside handlePOIResults.
                                handlePOIResults(featureList, buildingFeature, _building, false);


                            });


                        },
                        RxUtils.error(TAG)
                );


    }


    /**
     * Finds the building feature from the searched feature's buildingRef and maps it to a
     * Building. It then shows that feature's floor and selects it before the POIs are matched.
     */
    private void loadBuildingPOISWithFeature(MetaFeature metaFeature) {


        MetaFeature buildingFeature = featureProvider.getBuildingFeature(metaFeature.getBuildingRef());

        provider
                .findBuildingByBuildingFeature(buildingFeature)
                .subscribe(
                        proxy -> {
                            featureProvider.getFeatures(proxy, (feature, building, featureList) -> {


                                ifViewAttached(v -> {
                                    v.showFloor(feature, metaFeature, true);
                                    v.selectFeature(metaFeature);
                                });

                                /*
                                 we have searched for the room, show POIS
                                 */
                                handlePOIResults(featureList, feature, building, false);


                            });
                        },
                        RxUtils.error(TAG)
                );


    }


    /**
     * The fields must be set before loading, because handlePOIResults reads and then clears them
     * when the facilities arrive.
     */
    void onSearchResult(BaseFacility facility, boolean initRouting) {

        searchedFacility = facility;
        startRouting = initRouting;

        loadCurrentBuildingPOIS(searchedFacility);
    }


    /**
     * Stored so onMapReady skips the current-location lookup; cleared by handlePOIResults once the
     * building's POIs are shown.
     */
    void onSearchResult(MetaFeature feature) {

        searchedFeature = feature;

        loadBuildingPOISWithFeature(searchedFeature);

    }

    /**
     * Loads the building's features once its floor list emits. It passes true so handlePOIResults
     * moves the camera to the building feature, or to DEFAULT_COORDINATES at zoom 13.0 when there
     * is none.
     */
    void focusToBuilding(Building building) {

        provider
                .getBuildingFloors(building.getCode())
                .subscribe(floors -> {

                            featureProvider.getFeatures(building, (buildingFeature, _building, featureList) -> {


                                handlePOIResults(featureList, buildingFeature, _building, true);


                            });


                        },
                        RxUtils.error(TAG)

                );

    }


    /**
     * Finds the door's building among all buildings by code and pairs it with its floor list
     * through combineLatest, so each new floor emission reloads. POIs are matched first; the
     * door's floor and focus are shown only when a feature with the door's id exists.
     */
    void focusToDoor(Door door) {

        provider
                .getBuildings()
                .compose(RxUtils.applySchedulers())
                .flatMap(Observable::from)
                .filter(building -> building.getCode().equals(door.getBuildingCode()))
                .flatMap(building -> Observable.combineLatest(Observable.just(building), provider.getBuildingFloors(door.getBuildingCode()), Pair::create))
                .subscribe(buildingAndFloors -> {

                            featureProvider.getFeatures(buildingAndFloors.first, (buildingFeature, _building, featureList) -> {

                                handlePOIResults(featureList, buildingFeature, _building, false);

                                MetaFeature doorFeature = findMetaFeatureByDoor(door, featureList);

                                if (doorFeature != null) {
                                    ifViewAttached(t -> {
                                        t.showFloor(buildingFeature, doorFeature, false);
                                        t.focusDoorMetaFeature(doorFeature);
                                    });
                                }


                            });


                        }

                        ,
                        RxUtils.error(TAG)
                );


    }

    /**
     * Returns the first feature whose local ref equals the door id exactly, case-sensitive, or
     * null when none does.
     */
    private MetaFeature findMetaFeatureByDoor(Door door, List<MetaFeature> list) {

        for (MetaFeature metaFeature : list) {

            if (metaFeature.getLocalRef().equals(door.getId())) {

                return metaFeature;
            }

        }


        return null;
    }

    void focusToFloor(Floor floor) {

        loadFloor(floor);

    }

    /**
     * Pairs the floor's first facility with the current building. The combiner returns null when
     * either is missing and the filter drops it, so nothing loads until both exist. The facility
     * then picks which feature's floor to show.
     */
    private void loadFloor(Floor floor) {

        //any facility of the floor will do
        Observable.combineLatest(provider.findFirstFacilityOfFloor(floor), provider.getCurrentBuilding(), (facility, building) -> {
                    if (facility != null && building != null) {
                        return new Pair<>(facility, building);
                    }

                    return null;
                })
                .filter(pair -> pair != null)
                .subscribe(pair -> {

                            featureProvider.getFeatures(pair.second, (buildingFeature, _building, featureList) -> {
                                MetaFeature actualMetaFeature = findMatchingFeature(featureList, pair.first);

                                ifViewAttached(t -> t.showFloor(buildingFeature, actualMetaFeature, false));
                                handlePOIResults(featureList, buildingFeature, _building, false);

                            });


                        },
                        RxUtils.error(TAG)
                );

    }

    /**
     * Same rule as the matching in handlePOIResults: the first feature whose local ref equals the
     * facility's space id or name, ignoring case. It returns null for a null facility or when
     * nothing matches.
     */
    private static MetaFeature findMatchingFeature(List<MetaFeature> list, BaseFacility facility) {

        if (facility == null) {

            return null;
        }

        for (MetaFeature metaFeature : list) {

            String ref = metaFeature.getLocalRef();

            if (ref.equalsIgnoreCase(facility.getSpaceId()) || ref.equalsIgnoreCase(facility.getName())) {
                return metaFeature;
            }


        }

        //none found

        return null;
    }


    /**
     * Debug helper that counts facilities with and without a matching feature under the same
     * ignore-case rule and logs each unmatched one. For example, 10 facilities with 3 unmatched
     * log three lines and then "found 7, didn't find 3".
     */
    void logFacilities(List<Facility> facilities, List<MetaFeature> features) {

        Timber.d("about to call logFacilities");


        Log.d(TAG, "logFacilities:  looking from " + features.size() + " features and " + facilities.size() + " facilities");

        int found = 0;
        int notFound = 0;

        for (Facility facility : facilities) {

            Timber.d("facility => " + facility);


            boolean foundMatch = false;

            for (MetaFeature feature : features) {

                String ref = feature.getLocalRef().toLowerCase();

                if (ref.equalsIgnoreCase(facility.getSpaceId()) || ref.equalsIgnoreCase(facility.getName())) {
                    foundMatch = true;
                }
            }


            if (!foundMatch) {
                notFound++;
                Log.d(TAG, "logFacilities: " + "{spaceId: \"" + facility.getSpaceId() + "\", spaceType: \"" + facility.getName() + "\"}, ");
            } else {
                found++;
            }

        }

        Log.d(TAG, "logFacilities: found " + found + ", didn't find " + notFound);

    }

    /**
     * Debug helper that logs features per floor index.
     */
    void logFeatures(MetaFeature buildingFeature, List<MetaFeature> features) {

        Timber.d("about to call logFeatures");



        int level = -1;
        // The loop covers indexes -1 through 4, six passes in all; features on any other index are
        // never logged.
        for (; level < 5; level++) {

            int nbrFeatures = 0;
            for (MetaFeature feature : features) {

                if (feature.getFloorIndex() == level) {

                    Log.d(TAG, "feature:  " + feature.getSubType() + " " + feature.getFloorIndex() + " " + feature.getLocalRef() + " '" + feature.getTitle() + "' " + feature.getTags());


                    nbrFeatures++;

                }


            }


            Log.d(TAG, "logFeatures: building: " + buildingFeature.getId() +", floor " + level + ", pois: " + nbrFeatures);

        }


    }

    /**
     * matches the building's MetaFeatures with its Facilities and passes both to the view
     */
    private void handlePOIResults(final List<MetaFeature> featureList, final MetaFeature feature, final Building building,
                                  final boolean updateCamera) {

        //MetaFeature <--match--> Facility


        results.clear();
        // Both lists are emptied before the facility request, so they stay empty until the
        // facilities arrive.
        nonFacilityFeatures.clear();

        //get Facility information via building code
        provider
                .getBuildingFacilities(building.getCode())
                .subscribe(

                        facilities -> {

                            //now we have both lists , lets iterate and find matches via space id or name
                            for (MetaFeature metaFeature : featureList) {

                                // Each feature is paired with at most one facility, the first
                                // whose space id or name equals its ref ignoring case; for
                                // example, ref "a101" pairs with space id "A101". One facility can
                                // still pair with several features.
                                boolean featureMatch = false;

                                String ref = metaFeature.getLocalRef().toLowerCase();

                                for (Facility facility : facilities) {
                                    if (ref.equalsIgnoreCase(facility.getSpaceId()) || ref.equalsIgnoreCase(facility.getName())) {
                                        featureMatch = true;
                                        results.add(new Pair<>(metaFeature, facility));
                                        break;
                                    }
                                }

                                if (!featureMatch) {
                                    nonFacilityFeatures.add(metaFeature);
                                }
                            }


                            ifViewAttached(t -> {
                                // Null coordinates and zoom leave the camera alone. With
                                // updateCamera, a building feature gives its position with no
                                // zoom, and no feature gives DEFAULT_COORDINATES at zoom 13.0.
                                Pair<Double, Double> coords = null;
                                Double zoom = null;
                                if (updateCamera) {

                                    if (feature != null){

                                        coords = new Pair<>(feature.getLatitude(), feature.getLongitude());

                                    }else{

                                        coords = DEFAULT_COORDINATES;
                                        zoom = 13.0;

                                    }

                                }

                                t.setFacilitiesAndFeatures(results, coords, zoom);
                                t.setFeatures(nonFacilityFeatures);

                            });


                            // A pending facility search is handled once the pairs exist. With
                            // startRouting, the route starts without a feature focus, and then the
                            // marker and card are selected. Clearing the field keeps later loads
                            // from repeating this.
                            if (searchedFacility != null) {

                                if (startRouting) {
                                    setRoute(searchedFacility, false);
                                    ifViewAttached(t -> justFocus(searchedFacility));
                                } else {
                                    ifViewAttached(t -> justFocus(searchedFacility));
                                }

                                searchedFacility = null;

                            }


                            // The searched feature was already shown and selected in
                            // loadBuildingPOISWithFeature, so here it is only cleared.
                            if (searchedFeature != null) {

                                searchedFeature = null;


                            }
                        }
                        ,
                        RxUtils.error(TAG)
                );

    }

    void onCardClicked(BaseFacility facility) {
        openFacilityCard(facility);

    }

    /**
     * Selects the marker and card only when the facility's space id is among the current pairs.
     */
    private void justFocus(BaseFacility facility) {

        MetaFeature metaFeature = findFeature(facility);

        if (metaFeature != null && facility != null) {
            //feature found
            ifViewAttached(t -> {
                t.selectMarkerAndCard(facility, metaFeature);

            });

        }

    }

    private void focusBuildingFeature(Facility facility) {
        MetaFeature metaFeature = findFeature(facility);

        if (metaFeature == null) {
            return;
        }
        ifViewAttached(t -> t.focusBuildingFeature(metaFeature, false));
    }

    private void focusBuildingMetaFeature(MetaFeature metaFeature) {

        ifViewAttached(t -> t.focusBuildingFeature(metaFeature, false));
    }

    /**
     * Compares space ids exactly, case-sensitive, and returns the first pair's feature, or null.
     */
    MetaFeature findFeature(BaseFacility target) {
        for (Pair<MetaFeature, Facility> item : results) {
            if (item.second.getSpaceId().equals(target.getSpaceId())) {
                return item.first;
            }
        }

        return null;
    }

    /**
     * Same exact space-id lookup as findFeature, but returns the facility.
     */
    private Facility findFacilityById(String id) {
        for (Pair<MetaFeature, Facility> item : results) {
            if (item.second.getSpaceId().equals(id)) {
                return item.second;
            }
        }
        return null;
    }

    /**
     * The marker id is looked up as a facility space id; an unknown id does nothing.
     */
    void onMarkerSelected(String id, boolean animate) {
        Facility facility = findFacilityById(id);
        if (facility != null) {
            ifViewAttached(t -> t.scrollToCard(facility, animate));
        }
    }

    /**
     * Routes to the facility without a feature focus; an unknown id does nothing.
     */
    void onInfoWindowClicked(String id) {
        Facility facility = findFacilityById(id);
        if (facility != null) {
            setRoute(facility, false);
        }
    }

    /**
     * Sends a local broadcast "open-facility" carrying the facility, with open-in-facilities-tab
     * set to false; a null facility sends nothing.
     */
    private void openFacilityCard(BaseFacility facility) {
        if (facility != null) {
            Intent intent = new Intent("open-facility");
            intent.putExtra("facility", facility);
            intent.putExtra("open-in-facilities-tab", false);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Routes to the first pair whose facility has the same space id, passing createRoute on as the
     * focus flag. Without a pair, nothing happens.
     */
    void setRoute(BaseFacility facility, boolean createRoute) {


       /*
        routes to the first result with the same space id
         */

        for (Pair<MetaFeature, Facility> pair : results) {
            if (facility.getSpaceId().equals(pair.second.getSpaceId())) {
                setRoute(pair.first, createRoute);
                break;
            }

        }

    }

    /**
     * Reads the buildingRef and id string properties of a map feature and resolves the matching
     * feature. It routes there with focus, and does nothing when the lookup returns null.
     */
    void setRoute(Feature feature) {

        //parse building ref
        String building = feature.getStringProperty("buildingRef");
        String id = feature.getStringProperty("id");


        featureProvider.findMetaFeature(getContext(), building, id, data -> {


            if (data != null) {
                setRoute(data, true);
            }

        });


    }


    /**
     * Routing waits for the current building to emit, and each emission hands the view a new plan.
     * The plan sets only the destination feature.
     */
    void setRoute(MetaFeature feature, boolean focusToFeature) {
        provider
                .getCurrentBuilding()
                .subscribe(
                        building -> {
                            ifViewAttached(t -> {
                                if (focusToFeature) {
                                    t.focusBuildingFeature(feature, true);
                                }

                                t.onRoutingStarted(
                                        new RoutePlan
                                                .Builder()
                                                .destination(feature)
                                                .build()
                                );
                            });
                        },
                        RxUtils.error(TAG)
                );
    }

    /**
     * Building focus needs no handling; all loading starts on level activation.
     */
    @Override
    public void onIndoorBuildingFocused() {
    }

    /**
     * Building ids with no known building feature return before the loading indicator is shown.
     * Otherwise the building is resolved, its floors fetched and its POIs matched, and the active
     * level's floor picks which facilities go to the view.
     */
    @Override
    public void onIndoorLevelActivated(final IndoorBuilding indoorBuilding) {

        /*
         * find the Building from the indoor building information
         */

        MetaFeature buildingFeature = featureProvider.getBuildingFeature(indoorBuilding.getId());
        if (buildingFeature == null) {
            return;
        }

        //start loading
        ifViewAttached(t -> t.loading(true));

        provider
                .findBuildingByBuildingFeature(buildingFeature)
                .filter(building -> building != null)


                //now the building is not null
                .doOnNext(building -> {

                    // Both selections are stored before the floors are fetched, because the
                    // callbacks below, onFacilityFocused and getCurrentBuildingAndFloor read them.
                    this.selectedIndoorBuilding = indoorBuilding;
                    this.selectedBuilding = building;
                    ifViewAttached(FenrelioMapMvpView::onFacilityFocused);

                })
                .flatMap(building -> provider.getBuildingFloors(building.getCode()))
                .subscribe(floors -> {

                    /*
                     * featureProvider.getFeatures will load ALL features (map-pois) from the current building
                     */

                    featureProvider.getFeatures(selectedBuilding, (buildingFeature1, building, featureList) ->
                    {

                        handlePOIResults(featureList, buildingFeature1, building, false);

                        //start loading facilities of the active floor
                        ifViewAttached(t -> {

                            // Finds the floor whose name equals the active level's short name
                            // exactly. If none matches, null is both broadcast and passed to
                            // getFloorFacilitiesForMap.
                            Floor targetFloor = null;

                            for (Floor floor : floors) {

                                if (floor.getName().equals(selectedIndoorBuilding.getActiveLevel().getShortName())) {

                                    targetFloor = floor;

                                    break;

                                }


                            }

                            // The main screen shows the active floor in the toolbar.
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("floor-changed").putExtra("floor", targetFloor));

                            // Results are observed on the main thread because the callback calls
                            // the view; a null list is ignored.
                            provider
                                    .getFloorFacilitiesForMap(selectedBuilding, targetFloor)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(floorFacilities -> {


                                                if (floorFacilities != null) {
                                                    t.withFocusedFloorFacilities(floorFacilities, true);
                                                }
                                            },
                                            RxUtils.error(TAG)
                                    );

                        });

                    });


                }, throwable -> ifViewAttached(t -> t.loading(false)));

    }



    /**
     * Returns null before the first level activation. After it, returns the selected building with
     * the short name of the level at the active level index.
     */
    public Pair<Building, String> getCurrentBuildingAndFloor(){

        if (selectedIndoorBuilding != null){

            IndoorLevel level = selectedIndoorBuilding.getLevels().get(selectedIndoorBuilding.getActiveLevelIndex());

            return new Pair<>(selectedBuilding, level.getShortName());
        }


        return null;

    }

}
