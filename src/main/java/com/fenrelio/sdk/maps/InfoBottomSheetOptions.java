package com.fenrelio.sdk.maps;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.fenrelio.sdk.common.PreferenceServices;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationProvider;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaItemFactory;

/**
 * Options for creating the info bottom sheet
 */
public class InfoBottomSheetOptions extends BottomSheetOptions<InfoBottomSheetOptions> {

    /**
     * Strings start empty, itemType starts at -1, and the icon resource starts at 0. Objects and
     * callbacks stay null until set.
     */
    private boolean addMarker = true;
    private Drawable actionButtonIcon;
    private String actionButtonText;
    private int iconResourceId = 0;
    private String title = "";
    private String description = "";
    private String buildingTitle = "";
    private String floorTitle = "";
    private String localRef = "";
    private String buildingRef = "";
    private int itemType = -1;
    private Location location;
    private BottomSheet.OnActionCallback onActionCallback;
    private BottomSheet.OnDetachCallback onDetachCallback;
    private StartNavigationButtonCallback startNavigationButtonCallback;
    private CloseButtonCallback closeButtonCallback;
    private SdkConfig sdkConfig;
    private View locateMeButton;
    private LocationProvider locationProvider;

    /**
     * Create InfoBottomSheetOptions from a MetaFeature
     * @param metaFeature MetaFeature to read the item from
     * @return InfoBottomSheetOptions
     */
    public static InfoBottomSheetOptions from(final MetaFeature metaFeature) {
        // Only fields taken from the item are filled. Callbacks, SDK config, location provider and
        // locate-me button stay null.
        final Item item = MetaItemFactory.from(metaFeature);
        return from(item);
    }

    /**
     * Get action button icon's drawable resource
     *
     * @return Drawable resource to set as the icon for InfoWindow
     */
    Drawable getActionButtonIcon() {
        return actionButtonIcon;
    }

    /**
     * Get action button text
     *
     * @return action button text
     */
    String getActionButtonText() {
        return actionButtonText;
    }

    /**
     * Get building reference of the entity attached to this info view
     * @return building reference as string
     */
    String getBuildingRef() {
        return buildingRef;
    }

    /**
     * Get building's title of the source entity of the infoview
     *
     * @return building's title
     */
    String getBuildingTitle() {
        return buildingTitle;
    }

    CloseButtonCallback getCloseButtonCallback() {
        return closeButtonCallback;
    }

    String getDescription() {
        return description;
    }

    /**
     * Get floor title of the source entity of the info view
     * @return floor title
     */
    String getFloor() {
        return floorTitle;
    }

    int getIconResourceId() {
        return iconResourceId;
    }

    int getItemType() {
        return itemType;
    }

    String getLocalRef() {
        return localRef;
    }

    /**
     * Get location of the source entity of the infoview
     *
     * @return location of the item
     */
    Location getLocation() {
        return location;
    }

    View getLocateMeButton() {
        return locateMeButton;
    }

    LocationProvider getLocationProvider() {
        return locationProvider;
    }

    BottomSheet.OnActionCallback getOnActionCallback() {
        return onActionCallback;
    }

    BottomSheet.OnDetachCallback getOnDetachCallback() {
        return onDetachCallback;
    }

    SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    StartNavigationButtonCallback getStartNavigationButtonCallback() {
        return startNavigationButtonCallback;
    }

    /**
     * Get the title of the entity related to this info view
     * @return title of the info view
     */
    String getTitle() {
        return title;
    }

    boolean isAddMarker() {
        return addMarker;
    }

    /**
     * Set if the tapped on item should be shown with a marker
     *
     * @param showTappedItemWithMarker, false if should not
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions showMarker(boolean showTappedItemWithMarker) {
        // Defaults to true, so a marker is added unless this is set to false.
        addMarker = showTappedItemWithMarker;
        return this;
    }

    /**
     * Set the drawable resource for action button
     *
     * @param actionButtonIcon drawable resource to set as the icon for InfoWindow
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withActionButtonIcon(Drawable actionButtonIcon) {
        this.actionButtonIcon = actionButtonIcon;
        return this;
    }

    /**
     * Set text for the action button
     *
     * @param actionButtonText is the actionable text if you want action button visible
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withActionButtonText(String actionButtonText) {
        // Stored as given. It stays null unless set.
        this.actionButtonText = actionButtonText;
        return this;
    }

    /**
     * Set building reference of the InfoView
     * @param buildingRef building this InfoView should be attached to
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withBuildingRef(String buildingRef) {
        // Setters store values as given, so null replaces the empty-string default.
        this.buildingRef = buildingRef;
        return this;
    }

    /**
     * Set building's title of the InfoView
     * @param buildingTitle building's title
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withBuildingTitle(String buildingTitle) {
        this.buildingTitle = buildingTitle;
        return this;
    }

    public InfoBottomSheetOptions withCloseButtonCallback(CloseButtonCallback callback) {
        closeButtonCallback = callback;
        return this;
    }

    /**
     * Set description of this InfoView
     *
     * @param description text for the InfoWindow
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Set floor title of the InfoView
     * @param floorTag floor title
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withFloorTitle(String floorTag) {
        this.floorTitle = floorTag;
        return this;
    }

    /**
     * Set the drawable resource for icon
     *
     * @param iconResourceId Drawable resource to set as the icon for InfoWindow
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withIconRes(int iconResourceId) {
        // Stored without checking that the resource exists.
        this.iconResourceId = iconResourceId;
        return this;
    }

    /**
     * Set itemType of the InfoView
     * @param itemType of the InfoView
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withItemType(int itemType) {
        // Stored as given. It stays -1 until set.
        this.itemType = itemType;
        return this;
    }

    /**
     * Set local reference of the InfoView
     * @param localRef item local reference
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withLocalRef(String localRef) {
        this.localRef = localRef;
        return this;
    }

    /**
     * Set the 'Locate me' button
     *
     * @param locateMeButton View for locating
     * @return Options for the InfoWindow construction
     */
    InfoBottomSheetOptions withLocateMeButton(View locateMeButton) {
        // Package-private, so only code in this package can supply the button.
        this.locateMeButton = locateMeButton;
        return this;
    }

    /**
     * Set location of the InfoView
     *
     * @param infoLocation Coordinates to attach this InfoWindow to
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withLocation(Location infoLocation) {
        // The same Location is handed to the start-navigation callback.
        this.location = infoLocation;
        return this;
    }

    /**
     * Set a location provider
     *
     * @param locationProvider to base the location on
     * @return Options for the InfoWindow construction
     */
    InfoBottomSheetOptions withLocationProvider(LocationProvider locationProvider) {
        // Package-private, so only code in this package can set the provider.
        this.locationProvider = locationProvider;
        return this;
    }

    /**
     * Set the OnActionCallback for the InfoWindow's action button.
     *
     * @param onActionCallback Called on action
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withOnActionCallback(BottomSheet.OnActionCallback onActionCallback) {
        this.onActionCallback = onActionCallback;
        return this;
    }

    /**
     * Set the OnDetachCallback for the InfoWindow.
     *
     * @param onDetachCallback Called on detach
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withOnDetachCallback(BottomSheet.OnDetachCallback onDetachCallback) {
        this.onDetachCallback = onDetachCallback;
        return this;
    }

    /**
     * Package-private, so only code in this package can set the config.
     */
    InfoBottomSheetOptions withSdkConfig(SdkConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
        return this;
    }

    /**
     * Sets the callback of the button that starts navigation in the info view.
     * @param callback when button is clicked
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withStartNavigationButtonCallback(StartNavigationButtonCallback callback) {
        startNavigationButtonCallback = callback;
        return this;
    }

    /**
     * Set title of the InfoView
     *
     * @param title text for the InfoWindow
     * @return Options for the InfoWindow construction
     */
    public InfoBottomSheetOptions withTitle(String title) {
        this.title = title;
        return this;
    }

    public static InfoBottomSheetOptions from(Item item) {
        // The language comes from preferences. A null or empty localized title or description
        // falls back to the item's plain value.
        String language = PreferenceServices.getPreferences().getLanguage();
        String itemTitle = item.getLocalizedTitle(language);
        String itemDescription = item.getLocalizedDescription(language);
        // Building and floor titles, refs and location are copied as the item returns them, and
        // null values replace the defaults.
        return new InfoBottomSheetOptions()
                .withIconRes(item.getIconResId())
                .withTitle(TextUtils.isEmpty(itemTitle) ? item.getTitle() : itemTitle)
                .withDescription(TextUtils.isEmpty(itemDescription) ? item.getDescription() :
                        itemDescription)
                .withBuildingTitle(item.getBuildingTitle())
                .withFloorTitle(item.getFloorTitle())
                .withLocation(item.getLocation())
                .withLocalRef(item.getLocalRef())
                .withBuildingRef(item.getBuildingRef())
                .withItemType(item.getItemType());
    }

    @Override
    protected InfoBottomSheetOptions getThis() {
        // Returning this lets the inherited with* methods keep this type in a chain.
        return this;
    }

    /**
     * Sub interface to provide a callback for close button's click. Available from {@link InfoBottomSheetOptions}
     */
    public interface CloseButtonCallback {

        /**
         * Takes no arguments and is invoked when the close button is clicked.
         */
        void onClick();
    }

    /**
     * Sub interface to provide callback for start button's click. Available from {@link InfoBottomSheetOptions}
     */
    public interface StartNavigationButtonCallback {

        /**
         * Called on click
         *
         * @param location Used to create navigation start
         */
        void onClick(Location location);
    }

}
