/*
 * Keeps the focused indoor building and floor, and pushes each change to the level picker, the
 * user location marker, the annotations, the map filters and the listeners. BuildingFloorDetector
 * reports the buildings in view through onFloorsSelected. That method builds or reuses a cached
 * IndoorBuilding, picks its active level and hands it to onLevelSelected, which forwards a level
 * of the focused building to IndoorListener.onLevelChanged. Location updates arrive through
 * onLocationChanged, which can switch floors through selectBuildingLevel. The camera, level
 * picker, tracker, layer manager and annotation manager are set through setters and used without
 * null checks, so they must be set before the callbacks run.
 */
package com.fenrelio.sdk.maps;

import android.view.View;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.maps.model.IndoorBuilding;
import com.fenrelio.sdk.maps.model.IndoorLevel;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

final class IndoorStateController implements BuildingFloorDetector.FloorSelectionListener {
    interface IndoorListener {
        void onLevelChanged(IndoorLevel indoorLevel, boolean runAnimation);
        void onIndoorExited();
    }

    private final IndoorListener listener;
    private MapFilterController layerManager;
    private LayerAnnotationManager annotations;
    private BuildingFloorDetector tracker;
    private final Set<FenrelioMap.OnIndoorStateChangeListener> indoorListeners = new HashSet<>();

    private UserLocationMarker camera;
    private LevelPickerView levelPicker;
    private Location currentLocation = null;
    private final Map<String, IndoorBuilding> buildings = new HashMap<>();
    private final Map<String, Integer> pendingLevelIndexes = new HashMap<>();
    private IndoorBuilding activeBuilding = null;
    /**
     * Level ids are the building id, a dash and the level number. "no-building-0" is the id used
     * while no building is focused, and it is the same string locationKey gives for a null
     * location.
     */
    private String activeLevelId = "no-building-0";
    private boolean pickerEnabled = true;
    /**
     * When true, the next focused building also scrolls the level picker to its active level.
     * selectLevelInPicker clears the flag, and losing scope during navigation sets it again.
     */
    private boolean autoFloorSwitch = true;
    private boolean indoorActive = false;
    private boolean navigating = false;

    IndoorStateController(IndoorListener listener) {
        this.listener = listener;
    }

    /**
     * The side marker is shown only while the last location is in the focused building and the
     * camera marker has not timed out; otherwise the picker's levels are refreshed with no marker.
     */
    private void updateLevelMarker(){
        if(!isInActiveBuilding(currentLocation) || camera.isTimedOut()) {
            //show user not inside a building
            levelPicker.refreshLevels();
            return;
        }

        levelPicker.setLeftSideMarker(currentLocation.getFloorIndex());
    }

    void setCamera(UserLocationMarker cameraController) {
        camera = cameraController;
    }

    boolean isInActiveBuilding(Location location) {
        return location != null &&
                activeBuilding != null &&
                location.getBuildingRef().equals(activeBuilding.getId()) &&
                !location.getBuildingRef().equals("no-building");
    }

    /**
     * The change check must run before currentLocation is overwritten. The marker moves only when
     * the building or floor differs, e.g. "B7-1" to "B7-2", and not on a move within the same
     * floor.
     */
    void updateLocation(Location location) {

        boolean isLocationUpdated = !locationKey(currentLocation).equals(locationKey(location));
        currentLocation = location;
        camera.setLocation(location);

        if(isInActiveBuilding(location)) {
            if(isLocationUpdated){
                levelPicker.setLeftSideMarker(location.getFloorIndex());
            }
        } else {
            levelPicker.refreshLevels();
        }
    }

    IndoorBuilding getActiveBuilding() {
        return activeBuilding;
    }

    Location getCurrentLocation(){
        return currentLocation;
    }

    boolean isNavigating(){ return navigating;}

    void startTracking() {
        tracker.refresh();
    }

    /**
     * Setting the camera as timed out keeps updateLevelMarker from showing a marker afterwards.
     */
    void clearLocation() {
        camera.setTimedOut(true);
        levelPicker.refreshLevels();
        currentLocation = null;
    }

    void stopTracking() {
        tracker.start();
    }

    void refreshActiveLevel() {
        if(activeBuilding != null){
            selectBuildingLevel(activeBuilding.getId(), 0);
        }
    }

    void enterIndoor() {
        indoorActive = true;
        camera.startTracking();
        tracker.enable();
    }

    void exitIndoor() {
        camera.stopTracking();
        tracker.disable();
        indoorActive = false;
    }

    void setLayerManager(MapFilterController layerManager) {
        this.layerManager = layerManager;
    }

    @Deprecated
    void setAnnotationManager(LayerAnnotationManager annotations) {
        this.annotations = annotations;
    }

    /**
     * Registers this controller as the tracker's floor listener, which is how onFloorsSelected
     * gets called.
     */
    void setTracker(BuildingFloorDetector tracker) {
        this.tracker = tracker;
        this.tracker.setListener(this);
    }

    /**
     * A level whose id equals activeLevelId is ignored, so selecting the current level again fires
     * nothing. A level of the focused building goes to the listener. A level of another cached
     * building only becomes that building's active level, with no callback. An uncached building
     * is logged together with the list of cached ids.
     */
    private void onLevelSelected(IndoorLevel level, boolean runAnimation) {
        if (level == null) {
            return;
        }

        if (activeLevelId.equals(level.getId())) {
            return;
        }

        if (activeBuilding != null && stripLevelSuffix(level.getId()).equals(activeBuilding.getId())) {
            if (listener != null) {
                listener.onLevelChanged(level, runAnimation);
            }
        } else {
            final String buildingRef = stripLevelSuffix(level.getId());
            if (buildings.get(buildingRef) != null) {
                Objects.requireNonNull(buildings.get(buildingRef)).setActiveLevelIndex(level.getNumber());
            } else {
                StringBuilder err = new StringBuilder();
                for (String key : buildings.keySet()) {
                    err.append(key);
                    err.append(", ");
                }
                err = new StringBuilder(err.substring(0, err.lastIndexOf(", ")));

                Monitor.add("[ ERROR ]", "Unknown building: " + buildingRef + ". Known buildings: " + err);
            }
        }
    }

    void setLevelPicker(LevelPickerView levelPicker) {
        this.levelPicker = levelPicker;
    }

    /**
     * For an uncached building the index is kept in pendingLevelIndexes and used as the active
     * level when onFloorsSelected first creates that building. For example,
     * selectBuildingLevel("B7", 2) before B7 is seen makes level 2 active when B7 arrives.
     */
    void selectBuildingLevel(String buildingId, int levelIndex) {
        if (buildings.containsKey(buildingId)) {
            final IndoorLevel level = Objects.requireNonNull(buildings.get(buildingId)).getLevels().get(levelIndex);
            if (level != null) {
                onLevelSelected(level, false);
            } else {
                Monitor.e("Building " + buildingId + " has no level index " + levelIndex);
            }
        } else {
            pendingLevelIndexes.put(buildingId, levelIndex);
        }
    }

    @Deprecated
    List<FenrelioAnnotation> getAnnotations() {
        return annotations.getAllAnnotations();
    }

    void setCameraFollowing(boolean shouldFollow) {
        camera.setLocationEnabled(shouldFollow);
    }

    /**
     * A null or empty building id means no building is in view. Outside navigation this clears the
     * focus, hides the picker and moves camera and annotations to "no-building" floor 0. It also
     * resets activeLevelId so the next level is not dropped by the equality check in
     * onLevelSelected, and onIndoorExited fires only while indoor mode is on. During navigation
     * the focus is kept and focus listeners are not told.
     */
    @Override
    public void onFloorsSelected(String buildingId, int[] levels, String[] localRefs, int defaultLevelIndex) {
        boolean updateOnFocus = true;
        if (buildingId == null || buildingId.isEmpty()) {
            if (!navigating) {
                Monitor.add("[ FLOOR ]", "buildings out of scope");
                activeBuilding = null;
                levelPicker.setVisibility(View.GONE);
                camera.setBuilding("no-building", 0);
                annotations.updateFloor("no-building", 0);
                activeLevelId = "no-building-0";
                if (listener != null) {
                    if (indoorActive) {
                        listener.onIndoorExited();
                    }
                }
            } else {
                Monitor.add("[ FLOOR ]", "buildings out of scope, but navigation is ongoing. Keeping current building focused: " + activeBuilding);
                autoFloorSwitch = true;
                updateOnFocus = false;
            }
        } else {
            if (buildings.containsKey(buildingId)) {
                activeBuilding = buildings.get(buildingId);
            } else {
                // levels and localRefs are read as parallel arrays, so building "B7" with levels
                // {0, 1} gets level ids "B7-0" and "B7-1". A pending index from
                // selectBuildingLevel takes priority over the default level.
                IndoorBuilding building = new IndoorBuilding(buildingId, defaultLevelIndex);
                for (int i = 0; i < levels.length; i++) {
                    IndoorLevel level = new IndoorLevel(String.format(Locale.US, "%s-%d", buildingId, levels[i]), levels[i], localRefs[i]);
                    building.addLevel(level);
                }
                if (pendingLevelIndexes.containsKey(buildingId)) {
                    building.setActiveLevelIndex(pendingLevelIndexes.remove(buildingId));
                } else {
                    building.setActiveLevelIndex(building.getDefaultLevelIndex());
                }
                buildings.put(buildingId, building);
                activeBuilding = building;
            }

            Monitor.add("[ FLOOR ]", "activating building: " + activeBuilding);
            levelPicker.setBuilding(activeBuilding);
            IndoorLevel activeLevel = activeBuilding.getActiveLevel();
            // Falls back to the default level when the active index has no level.
            if (activeLevel == null) {
                activeLevel = activeBuilding.getDefaultLevel();
                Monitor.add("[ FLOOR ]", "no active floor, using default instead: " + activeLevel);
            }
            if (autoFloorSwitch) {
                selectLevelInPicker(activeLevel);
            }

            // Runs after the picker update. Running updateLocation again refreshes the picker
            // marker against the newly focused building.
            onLevelSelected(activeLevel, false);
            updateLocation(currentLocation);
        }

        if(updateOnFocus){
            //notify listeners about scope change
            for (FenrelioMap.OnIndoorStateChangeListener listener : indoorListeners){
                listener.onIndoorBuildingFocused();
            }
        }
    }

    void removeIndoorListener(FenrelioMap.OnIndoorStateChangeListener listener) {
        indoorListeners.remove(listener);
    }

    void setNavigating(boolean isNavigating) {
        navigating = isNavigating;
    }

    void setCameraZoom(float zoom) {
        camera.setMaxAccuracy(zoom);
    }

    void resetTracker() {
        tracker.ensureScheduled();
    }

    void setTrackedBuilding(String buildingRef) {
        tracker.selectBuildingRef(buildingRef);
    }

    void removeLayer(Layer layerToRemove) {
        layerManager.removeLayer(layerToRemove);
    }

    /**
     * Disabling hides a shown picker at once. Enabling does not show it; activateLevel does that
     * on its next run.
     */
    void setLevelPickerEnabled(boolean isEnabled) {
        pickerEnabled = isEnabled;
        if(!isEnabled && levelPicker.isShown()){
            levelPicker.setVisibility(View.INVISIBLE);
        }
    }

    // Updates the level picker to correctly focus the level to provided parameter
    private void selectLevelInPicker(IndoorLevel level) {

        levelPicker.setSelectedLevel(level.getNumber());
        levelPicker.scrollToSelectedLevel();
        updateLevelMarker();
        autoFloorSwitch = false;
    }

    /**
     * Removes a trailing level number and its dash. "B7-2" and "B7-" give "B7", and "B7--1" (a
     * negative level) also gives "B7". "B-x" stays as it is because "-x" does not parse as an
     * integer.
     */
    private static String stripLevelSuffix(String levelId) {
        if (levelId.contains("-")) {
            String temp = levelId.substring(0, levelId.lastIndexOf("-"));
            if (temp.endsWith("-")) {
                levelId = temp.substring(0, temp.lastIndexOf("-"));
            } else {
                String levelNumber = levelId.substring(temp.length());
                if (levelNumber.equals("-")) {
                    levelId = temp;
                } else {
                    try {
                        Integer.parseInt(levelNumber);
                        levelId = temp;
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return levelId;
    }

    /**
     * Runs only when a building is focused and indoor mode is on. An unknown level number leaves
     * the active level unchanged, but filters, camera, annotations, marker and listeners are still
     * updated with the building's current active level. The picker is made visible here only when
     * it is enabled.
     */
    void activateLevel(IndoorLevel level, boolean isUserInitiated) {
        if (activeBuilding != null && indoorActive) {
            if (activeBuilding.hasLevelIndex(level.getNumber())) {
                Monitor.add("[ FLOOR ]", "activating level: " + level);
                activeLevelId = level.getId();
                levelPicker.setSelectedLevel(level.getNumber());
                activeBuilding.setActiveLevelIndex(level.getNumber());
            }

            if (levelPicker.getVisibility() != View.VISIBLE && pickerEnabled) {
                levelPicker.setVisibility(View.VISIBLE);
            }

            // Apply new floor filters
            layerManager.applyFloorFilters(activeBuilding.getId(), activeBuilding.getActiveLevelIndex(), isUserInitiated);

            // Update current building ref and floor index
            camera.setBuilding(activeBuilding.getId(), activeBuilding.getActiveLevelIndex());
            annotations.updateFloor(activeBuilding.getId(), activeBuilding.getActiveLevelIndex());

            updateLevelMarker();

            // Notify listeners
            for (FenrelioMap.OnIndoorStateChangeListener indoorStateChangeListener : indoorListeners) {
                indoorStateChangeListener.onIndoorLevelActivated(activeBuilding);
            }
        }
    }

    /**
     * Joins the building ref and the floor, e.g. "B7" with floor -1 gives "B7--1"; a null location
     * gives "no-building-0".
     */
    private static String locationKey(Location location) {
        String building = "no-building";
        int index = 0;

        if(location != null){
            building = location.getBuildingRef();
            index = location.getFloorIndex();
        }

        return building + "-" + index;
    }

    /**
     * Inside the focused building the floor is followed only when the building or floor changed.
     * Outside it, the switch runs whenever autoFloorsEnabled is set, and the tracker is also
     * pointed at the new location's building.
     */
    void onLocationChanged(Location location, boolean autoFloorsEnabled) {
        final Location oldLocation = currentLocation;
        final boolean locationUpdated = !locationKey(oldLocation).equals(locationKey(location));
        updateLocation(location);
        final boolean isInsideBuilding = isInActiveBuilding(location);

        //Follow floor automatically with phone OR if user inside active building
        if(isInsideBuilding && locationUpdated){
            switchFloorAutomatically(oldLocation, location);
        } else if(!isInsideBuilding && autoFloorsEnabled){
            switchFloorAutomatically(oldLocation, location);
            if (currentLocation != null) {
                tracker.selectBuildingRef(currentLocation.getBuildingRef());
            }
        }
    }

    /**
     * A null target asks for level 0 of "no-building", which is only stored as pending unless that
     * id is cached.
     */
    private void switchFloorAutomatically(Location from, Location to){
        if(to != null){
            Monitor.add("[  MAP  ]", "automatic floor switch: " + locationKey(from) + " to " + locationKey(to));
            selectBuildingLevel(to.getBuildingRef(), to.getFloorIndex());
        } else {
            selectBuildingLevel("no-building",0);
        }
    }

    void addIndoorListener(FenrelioMap.OnIndoorStateChangeListener listener) {
        indoorListeners.add(listener);
    }

    @Deprecated
    FenrelioAnnotation addAnnotation(FenrelioAnnotationOptions options) {
        return annotations.addAnnotation(levelPicker.getContext(), options);
    }

    @Deprecated
    void removeAnnotation(FenrelioAnnotation annotation) {
        annotations.addAnnotationItem(annotation);
    }

    @Deprecated
    void removeAnnotations(List<FenrelioAnnotation> annotationList) {
        annotations.addAnnotations(annotationList);
    }

    @Deprecated
    FenrelioAnnotation getAnnotation(long annotationId) {
        return annotations.findAnnotationById(annotationId);
    }

    @Deprecated
    void addAnnotationLayer(FenrelioLayerOptions layer) {
        annotations.applyFloorFilter(layer);
    }

    /**
     * Pitch changes are dropped while indoor mode is off.
     */
    void setCameraPitch(float pitch) {
        if(indoorActive) {
            camera.setPendingAccuracy(pitch);
        }
    }

    void updateLayerSource(String buildingRef, String sourceLayerRef) {
        layerManager.updateHighlightRefs(buildingRef, sourceLayerRef);
    }

    void clearMapLayers() {
        layerManager.resetHighlightFilters();
    }

    void addLayer(Layer updatedLayer) {
        layerManager.addLayer(updatedLayer);
    }

    void addLayerJson(JSONObject json) {
        layerManager.loadLayers(json);
    }
}
