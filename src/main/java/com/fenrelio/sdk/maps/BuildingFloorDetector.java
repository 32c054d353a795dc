/*
 * Picks which building the floor picker should show by querying rendered building outlines under
 * the camera, and reports that building's floor indices, names and default floor to a
 * FloorSelectionListener. updateSelection drives everything: it queries the point at the camera
 * target, then the whole viewport, and clears the selection if neither query yields a usable
 * outline. A Handler poll started by start() repeats that check every 750 ms until a building is
 * chosen, and selectBuilding cancels the poll. A pending building reference narrows the choice to
 * one building, and nothing runs while the detector is disabled or the SDK has no default config.
 */
package com.fenrelio.sdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.List;

final class BuildingFloorDetector {
    private final Handler handler = new Handler();
    /**
     * Set once a building has been chosen; it stops the poll and makes ensureScheduled do nothing
     * until start() resets it.
     */
    private boolean selectionMade = false;
    private Feature selectedBuilding = null;
    private boolean enabled = false;
    private FloorSelectionListener listener;
    private final FenrelioMap map;
    /**
     * Reference of the building that must be picked next; while set, selectFromFeatures ignores
     * every other outline, and it is cleared once that building is selected.
     */
    private String pendingBuildingRef = null;

    BuildingFloorDetector(FenrelioMap map) {
        this.map = map;
    }

    private static List<Feature> queryBuildingsAtPoint(MapboxMap map) {
        // The camera target is projected to screen pixels so the query hits the feature drawn at
        // the centre of the map.
        PointF screenPoint = map.getProjection().toScreenLocation(map.getCameraPosition().target);
        List<Feature> fs;
        try {
            fs = map.queryRenderedFeatures(screenPoint, "building_outline");
        } catch (NullPointerException | Error e) {
            Monitor.e("queryRenderedFeatures() throws: " + e.getLocalizedMessage());
            fs = new ArrayList<>();
        }
        return fs;
    }

    private void selectBuilding(Feature building) {
        selectedBuilding = building;
        // The two lists are parallel comma-separated strings, e.g. floorIndexList "0,1,2" and
        // floorNameList "G,1,2" give floors {0,1,2} and names {"G","1","2"}; the names array is
        // sized by the index list, so each index needs a name at the same position.
        String floors = building.getStringProperty("floorIndexList");
        String floorNames = selectedBuilding.getStringProperty("floorNameList");
        String[] floorsSplit = floors.split(",");
        String[] floorNamesSplit = floorNames.split(",");
        int[] floorsArray = new int[floorsSplit.length];
        String[] floorNamesArray = new String[floorsSplit.length];

        for (int i = 0; i < floorsSplit.length; i++) {
            floorsArray[i] = Integer.parseInt(floorsSplit[i]);
            floorNamesArray[i] = floorNamesSplit[i];
        }

        // floorDefaultIndex is stored as a string; without it the listener gets 0.
        int defaultFloor = selectedBuilding.hasProperty("floorDefaultIndex") ?
                Integer.parseInt(selectedBuilding.getStringProperty("floorDefaultIndex")) : 0;

        // The listener is called without a null check, so setListener must run before the detector
        // is enabled.
        listener.onFloorsSelected(selectedBuilding.getStringProperty("buildingRef"),
                floorsArray,
                floorNamesArray,
                defaultFloor);

        selectionMade = true;
        // Cancelling pending checks here, together with selectionMade, ends the poll after the
        // first successful pick.
        handler.removeCallbacksAndMessages(null);
    }

    private void scheduleCheck() {
        handler.postDelayed(
                () -> {
                    updateSelection();
                    // The check reposts itself only while nothing is selected, so it keeps polling
                    // every 750 ms until a building is found.
                    if (!selectionMade)
                        scheduleCheck();
                },
                750L
        );
    }

    void setListener(FloorSelectionListener listener) {
        this.listener = listener;
    }

    void refresh() {
        updateSelection();
    }

    void start() {
        // Drops any earlier poll so a restart does not run two chains of checks.
        handler.removeCallbacksAndMessages(null);
        selectionMade = false;
        scheduleCheck();
    }

    void enable() {
        enabled = true;
    }

    void disable() {
        enabled = false;
        // Disabling cancels the poll but keeps selectionMade, so ensureScheduled will not resume
        // it if a building was already picked.
        handler.removeCallbacksAndMessages(null);
    }

    private void updateSelection() {
        if (!enabled)
            return;
        else if (!SdkConfig.hasDefault())
            return; // SDK not started

        MapboxMap map = this.map.getMapboxMap();
        CameraPosition cp = map.getCameraPosition();

        // Deselect building if zoomed out below the level picker zoom level
        if (cp.zoom < this.map.getMapOptions().getLevelPickerVisibleZoomLevel()) {
            clearSelection();
        } else {
            // 1. query rendered feature in middle of view
            List<Feature> fs = queryBuildingsAtPoint(map);
            // selectFromFeatures returns 0 when no outline matched, 1 when the current building is
            // still in view and 2 when a new one was selected; only 0 widens the search.
            if (selectFromFeatures(fs) == 0) {
                // 2. query rendered feature anywhere in viewport
                fs = queryBuildingsInViewport(map);
                if (selectFromFeatures(fs) == 0) {
                    // 3. clear selection (just give up)
                    clearSelection();
                }
            }
        }
    }

    private static boolean isBuildingOutline(Feature f) {
        if (f == null)
            return false;

        // An outline must carry buildingRef, a subType equal to building_outline and both floor
        // lists; anything else is logged and skipped.
        if (!f.hasProperty("buildingRef") || !f.hasProperty("subType")
                || !f.getStringProperty("subType").equals("building_outline")) {
            Monitor.e("Feature is not a building: " + f);
            return false;
        } else if (!f.hasProperty("floorIndexList") || !f.hasProperty("floorNameList")) {
            Monitor.e("missing building properties: " + f.properties());
            return false;
        }
        return true;
    }

    private void clearSelection() {
        // Notifying only when something was selected keeps repeated zoomed-out checks from sending
        // the empty selection again and again.
        if (selectedBuilding != null) {
            Monitor.add("[ FLOOR ]", "clearing building selection...");
            this.selectedBuilding = null;
            listener.onFloorsSelected(null, null, null, 0);
        }
    }

    void selectBuildingRef(String pendingBuildingRef) {
        // The literal no-building reference is ignored, leaving the current selection as it is.
        if ("no-building".compareTo(pendingBuildingRef) != 0) {
            setPendingBuildingRef(pendingBuildingRef);
            updateSelection();
        }
    }

    void ensureScheduled() {
        if (!selectionMade)
            scheduleCheck();
    }

    private int selectFromFeatures(List<Feature> fs) {
        // First iteration, find already selected building
        for (Feature f : fs) {
            // Looking for the current building first keeps the selection stable when several
            // outlines are in view.
            if (isBuildingOutline(f) && isSelectedBuilding(f))
                return 1;
        }
        // Second pass, find a new building first time if not pending
        for (Feature f : fs) {
            if (isBuildingOutline(f))
                if (pendingBuildingRef == null) {
                    if (!isSelectedBuilding(f)) {
                        selectBuilding(f);
                        return 2;
                    }
                } else if (pendingBuildingRef.compareTo(f.getStringProperty("buildingRef")) == 0) {
                    selectBuilding(f);
                    pendingBuildingRef = null;
                    return 2;
                }
        }
        return 0;
    }

    private static List<Feature> queryBuildingsInViewport(MapboxMap map) {
        // The search rectangle spans the whole map view from its top-left corner.
        PointF xy = new PointF(map.getWidth(), map.getHeight());
        RectF buildingSearchBoundary = new RectF(0, 0, xy.x, xy.y);
        List<Feature> fs;
        try {
            fs = map.queryRenderedFeatures(buildingSearchBoundary, "building_outline");
        } catch (NullPointerException | Error e) {
            Monitor.e("queryRenderedFeatures() throws: " + e.getLocalizedMessage());
            fs = new ArrayList<>();
        }
        return fs;
    }

    private boolean isSelectedBuilding(Feature f) {
        String ref = f.getStringProperty("buildingRef");
        return selectedBuilding != null && ref.equals(selectedBuilding.getStringProperty("buildingRef"));
    }

    void setPendingBuildingRef(String pendingBuildingRef) {
        this.pendingBuildingRef = pendingBuildingRef;
        // Forgetting the selected building stops the next check from keeping the old one in its
        // first pass.
        this.selectedBuilding = null;
    }

    interface FloorSelectionListener {
        /**
         * A null building reference with null arrays and floor 0 signals that the selection was
         * cleared.
         */
        void onFloorsSelected(String fenrelioId, int[] floors, String[] floorNames, int defaultFloor);
    }
}
