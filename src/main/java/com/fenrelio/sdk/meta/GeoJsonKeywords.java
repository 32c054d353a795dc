/*
 * String constants for the GeoJSON type names, member names and custom property keys that metadata
 * code reads and writes, so every lookup uses the same spelling. The values mix the standard
 * GeoJSON type names, which start with a capital letter, with the standard members "type",
 * "geometry", "properties" and "coordinates", and with custom keys. Those keys are written in
 * camelCase, snake_case or plain lowercase, so a value must be used exactly as written. The
 * private constructor keeps the class a pure holder.
 */
package com.fenrelio.sdk.meta;

/**
 * Keywords used in GeoJSON metadata.
 */
public final class GeoJsonKeywords {

    public static final String action = "action";
    public static final String actionProperties = "action_properties";
    public static final String area = "area";
    public static final String assetTrackingId = "assetTrackingId";
    public static final String beacon = "beacon";
    public static final String building = "building";
    public static final String buildingOutline = "building_outline";
    public static final String buildingRef = "buildingRef";
    public static final String center = "center";
    public static final String coordinates = "coordinates";
    public static final String cssClass = "css_class";
    /**
     * The field is named debug, but the key it holds is "debug_text".
     */
    public static final String debug = "debug_text";
    public static final String description = "description";
    public static final String destination = "destination";
    public static final String direction = "direction";
    public static final String distance = "distance";
    public static final String duration = "duration";
    /**
     * The values from here on are standard GeoJSON object type names and are case-sensitive. The
     * field names do not follow one pattern: featureCollection, lineString and geometryCollection
     * have no Type suffix, while pointType and polygonType do.
     */
    public static final String featureCollection = "FeatureCollection";
    public static final String featureType = "Feature";
    public static final String features = "features";
    public static final String floor = "floor";
    public static final String floorDefaultIndex = "floorDefaultIndex";
    public static final String floorIndexList = "floorIndexList";
    public static final String floorNameList = "floorNameList";
    public static final String floors = "floors";
    public static final String geometries = "geometries";
    public static final String geometry = "geometry";
    public static final String geometryCollection = "GeometryCollection";
    /**
     * "URL" is in capitals in the key, unlike the field name.
     */
    public static final String iconUrl = "iconURL";
    public static final String id = "id";
    public static final String keywords = "keywords";
    public static final String layerIndex = "layerIndex";
    public static final String lineString = "LineString";
    /**
     * MetaFeature.getJson compares a feature's subtype with this value to decide whether to parse
     * its stored JSON.
     */
    public static final String liveRoom = "liveRoom";
    public static final String localRef = "localRef";
    public static final String multiLineStringType = "MultiLineString";
    public static final String multiPointType = "MultiPoint";
    public static final String multiPolygonType = "MultiPolygon";
    public static final String naturalOrientation = "naturalOrientation";
    public static final String notice = "notice";
    public static final String occupancy = "occupancy";
    public static final String optional = "optional";
    public static final String parentRef = "parentRef";
    public static final String poi = "poi";
    /**
     * This is the lowercase property key "point", unlike pointType just below, which is the
     * geometry type name "Point". The two are not interchangeable.
     */
    public static final String point = "point";
    public static final String pointType = "Point";
    public static final String polygonType = "Polygon";
    public static final String properties = "properties";
    public static final String subType = "subType";
    public static final String tags = "tags";
    public static final String title = "title";
    public static final String travelType = "travel_type";
    /**
     * "type" is the GeoJSON member that holds one of the type names above.
     */
    public static final String type = "type";
    public static final String visibleTravelType = "visible_travel_type";

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private GeoJsonKeywords() {
    }

}
