package com.fenrelio.sdk.maps;

/**
 * <p> Map widget types for builtin and custom widgets.
 */
public final class MapWidgetType {

    /**
     * No widget.
     */
    public static final int NONE = 0;

    /**
     * Navigation preview widget.
     */
    public static final int NAVIGATION_PREVIEW = 1;

    /**
     * Navigation widget.
     */
    public static final int NAVIGATION = 2;

    /**
     * Widget for showing navigation errors.
     */
    public static final int NAVIGATION_ERROR = 3;

    /**
     * Search widget.
     */
    public static final int SEARCH = 4;

    /**
     * Information bottomsheet widget.
     */
    public static final int INFO = 5;

    /**
     * Settings widget.
     */
    public static final int SETTINGS = 6;

    /**
     * Custom map widget.
     */
    public static final int CUSTOM = 7;

    /**
     * Key for bottomsheet type.
     */
    public static final String BOTTOMSHEET_TYPE = "com.fenrelio.sdk.BOTTOMSHEET_TYPE";

    /**
     * Key for the payload that accompanies the bottomsheet type.
     */
    public static final String BOTTOMSHEET_PAYLOAD = "com.fenrelio.sdk.BOTTOMSHEET_PAYLOAD";

    /**
     * Event name used when a bottomsheet has been attached.
     */
    public static final String MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED =
            "com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED";

    /**
     * Constants only; this class cannot be instantiated. Type values 0 to 7 are distinct, so a new
     * type needs an unused number.
     */
    private MapWidgetType() {
    }
}
