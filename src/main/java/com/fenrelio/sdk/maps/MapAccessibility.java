/*
 * Builds spoken descriptions for three map controls: the floor switcher, the locate-me button and
 * the device-status indicator. Each entry point sets the view's content description from a string
 * resource and, when force is true, announces that description at once. The floor-switcher path
 * first looks up the building in the meta repository and reads the user's location before
 * formatting. The other two paths map a state value straight to a resource.
 */
package com.fenrelio.sdk.maps;

import android.view.View;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.maps.model.IndoorBuilding;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaQuery;
import com.fenrelio.sdk.meta.MetaServices;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.List;

class MapAccessibility {

    /**
     * Does nothing for a null building. The description is updated only when the buildings query
     * returns exactly one feature. Zero or several matches leave the view unchanged, and a
     * QueryException is only logged.
     */
    static void describeFloorSwitcher(IndoorBuilding building, View view, boolean force, boolean delayAnnounce) {
        if (building != null) {

            MetaQuery query = new MetaQuery.Builder(view.getContext(), MetaQuery.DataType.BUILDINGS)
                    .buildingRef(building.getId())
                    .build();
            try {
                List<MetaFeature> features = MetaServices.getRepository().query(query);
                if (features.size() == 1) {
                    MetaFeature buildingFeature = features.get(0);
                    Location userLocation = LocationServices.getLocationProvider().getUserLocation();
                    describeFloorSwitcherWithLocation(view, building, buildingFeature, userLocation, force, delayAnnounce);
                }
            } catch (QueryException e) {
                Monitor.e(e);
            }
        }
    }

    private static void describeFloorSwitcherWithLocation(View view, IndoorBuilding building, MetaFeature buildingFeature, Location userLocation, boolean force, boolean delayAnnounce) {
        String buildingName = buildingFeature.getTitle();
        String activeFloorName = building.getActiveLevel().getName();
        if (userLocation != null) {
            // The user's floor name is looked up in the building's floor-index map by the
            // location's floor index, so the description can name both the floor being viewed and
            // the floor the user is on.
            String userFloorName = buildingFeature.getFloorIndexMap().get(userLocation.getFloorIndex());
            view.setContentDescription(String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_with_bluedot_format), buildingName, activeFloorName, userFloorName));
            if (delayAnnounce) {
                // The short announcement is posted on the view 3000 ms later, independently of
                // force. When both flags are true, the full description is heard now and the
                // building and floor message afterwards.
                view.postDelayed(() -> view.announceForAccessibility(String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_auto_announcement_format), buildingName, userFloorName)), 3000);
            }
            if (force) {
                view.announceForAccessibility(view.getContentDescription());
            }
        } else {
            // Without a user location only the building and the viewed floor are formatted, and
            // delayAnnounce has no effect.
            view.setContentDescription(String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_without_bluedot_format), buildingName, activeFloorName));
            if (force) {
                view.announceForAccessibility(view.getContentDescription());
            }
        }
    }

    /**
     * States 0, 1 and 2 pick the recenter, enter-compass and exit-compass texts. Any other value
     * leaves description null, so the content description is cleared.
     */
    static void describeLocateButton(View view, int locateMeState, boolean force) {
        String description = null;
        switch (locateMeState) {
            case 0:
                description = view.getResources().getString(R.string.sp_accessibility_locate_me_button_recenter_map);
                break;
            case 1:
                description = view.getResources().getString(R.string.sp_accessibility_locate_me_button_enter_compass_mode);
                break;
            case 2:
                description = view.getResources().getString(R.string.sp_accessibility_locate_me_button_exit_compass_mode);
                break;
        }
        view.setContentDescription(description);
        if (force) {
            view.announceForAccessibility(view.getContentDescription());
        }
    }

    /**
     * deviceState must not be null, because a Java switch on a null String throws
     * NullPointerException. GPS off and Bluetooth off share one text, and an unmatched status
     * clears the description.
     */
    static void describeDeviceStatus(View view, String deviceState, boolean force) {
        String description = null;
        switch (deviceState) {
            case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
                description = view.getResources().getString(R.string.sp_accessibility_locate_me_button_grant_permissions);
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                // fall through
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                description = view.getResources().getString(R.string.sp_accessibility_locate_me_button_enable_indoor_positioning);
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED":
                description = view.getResources().getString(R.string.sp_accessibility_locate_me_button_ble_not_supported);
                break;
        }
        view.setContentDescription(description);
        if (force) {
            view.announceForAccessibility(view.getContentDescription());
        }
    }
}
