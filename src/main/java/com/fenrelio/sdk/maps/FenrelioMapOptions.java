/*
 * Parcelable map settings: the wrapped Mapbox map options, optional live options, the zoom at
 * which the level picker shows, and flags for the routing-failed bottom sheet, settings, automatic
 * level switching and showing levels of all buildings. Setters return this for chaining.
 * writeToParcel and the Parcel constructor must write and read the fields in the same order and
 * with the same types, since a Parcel stores no field names.
 */
package com.fenrelio.sdk.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.fenrelio.sdk.live.LiveMapOptions;

public final class FenrelioMapOptions implements Parcelable {

    /**
     * Android looks up this static field named CREATOR to rebuild instances from a Parcel;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public FenrelioMapOptions createFromParcel(Parcel source) {
            return new FenrelioMapOptions(source);
        }

        @Override
        public FenrelioMapOptions[] newArray(int size) {
            return new FenrelioMapOptions[size];
        }
    };

    private MapboxMapOptions mapboxMapOptions;
    /**
     * Null by default and written as a null parcelable, which reads back as null.
     */
    private LiveMapOptions liveMapOptions;
    private boolean routingFailedBottomSheetEnabled;
    private boolean settingsEnabled;
    private float levelPickerVisibleZoom;
    private boolean automaticallySwitchLevels;
    private boolean shouldShowLevelOfAllBuildings;

    /*
     * Initialization
     */

    public FenrelioMapOptions() {
        mapboxMapOptions = new MapboxMapOptions();
        liveMapOptions = null;
        routingFailedBottomSheetEnabled = true;
        settingsEnabled = true;
        // Defaults: both UI flags and automatic level switching are on, showing levels of all
        // buildings is off, and the level picker shows from zoom 15.
        levelPickerVisibleZoom = 15.0f;
        automaticallySwitchLevels = true;
        shouldShowLevelOfAllBuildings = false;
    }

    public float getLevelPickerVisibleZoomLevel() {
        return levelPickerVisibleZoom;
    }

    public LiveMapOptions getLiveMapOptions() {
        return liveMapOptions;
    }

    public MapboxMapOptions getMapboxMapOptions() {
        return mapboxMapOptions;
    }

    public boolean isAutomaticallySwitchingLevels() {
        return automaticallySwitchLevels;
    }

    public boolean isRoutingFailedBottomSheetEnabled() {
        return routingFailedBottomSheetEnabled;
    }

    public boolean isSettingsEnabled() {
        return settingsEnabled;
    }

    public FenrelioMapOptions liveOptions(LiveMapOptions options) {
        liveMapOptions = options;
        return this;
    }

    /**
     * Null is rejected so these setters never replace the Mapbox options with null; liveOptions,
     * by contrast, accepts null.
     */
    public FenrelioMapOptions mapboxMapOptions(MapboxMapOptions options) {
        if (options != null) {
            mapboxMapOptions = options;
        } else {
            throw new IllegalArgumentException("MapboxMapOptions cannot be null");
        }

        return this;
    }

    public FenrelioMapOptions routingFailedBottomSheetEnabled(boolean enabled) {
        routingFailedBottomSheetEnabled = enabled;
        return this;
    }

    public FenrelioMapOptions setAutomaticallySwitchLevels(boolean enabled) {
        automaticallySwitchLevels = enabled;
        return this;
    }

    /**
     * No range check is made; any float, negative ones included, is stored.
     */
    public FenrelioMapOptions setLevelPickerVisibleZoomLevel(float levelZoom) {
        levelPickerVisibleZoom = levelZoom;
        return this;
    }

    public FenrelioMapOptions setShowLevelOfAllBuildins(boolean enabled) {
        shouldShowLevelOfAllBuildings = enabled;
        return this;
    }

    public FenrelioMapOptions settingsEnabled(boolean enabled) {
        settingsEnabled = enabled;
        return this;
    }

    public boolean shouldShowLevelOfAllBuildings() {
        return shouldShowLevelOfAllBuildings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is live options, Mapbox options, bottom-sheet flag, settings flag, picker
        // zoom, auto-switch flag, then the all-buildings flag.
        dest.writeParcelable(liveMapOptions, flags);
        dest.writeParcelable(mapboxMapOptions, flags);
        // Booleans go out as 1 or 0; the reader treats only 1 as true, so any other stored value
        // reads back as false.
        dest.writeInt(routingFailedBottomSheetEnabled ? 1 : 0);
        dest.writeInt(settingsEnabled ? 1 : 0);
        dest.writeFloat(levelPickerVisibleZoom);
        dest.writeInt(automaticallySwitchLevels ? 1 : 0);
        dest.writeInt(shouldShowLevelOfAllBuildings ? 1 : 0);
    }

    public FenrelioMapOptions(Parcel source) {
        // Each nested parcelable is read with its own class's loader, so its Creator can be found
        // even when the default loader cannot see that class.
        liveMapOptions = source.readParcelable(LiveMapOptions.class.getClassLoader());
        mapboxMapOptions = source.readParcelable(MapboxMapOptions.class.getClassLoader());
        routingFailedBottomSheetEnabled = (source.readInt() == 1);
        settingsEnabled = (source.readInt() == 1);
        levelPickerVisibleZoom = source.readFloat();
        automaticallySwitchLevels = (source.readInt() == 1);
        shouldShowLevelOfAllBuildings = (source.readInt() == 1);
    }
}
