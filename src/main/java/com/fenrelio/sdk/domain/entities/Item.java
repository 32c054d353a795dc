/*
 * Declares the contract for searchable map entries and gives every method a default, so an
 * implementation overrides only what it has. The defaults stand for "no value": blank strings,
 * empty arrays, a null id, null localized texts and location, and Integer.MIN_VALUE for distance
 * and floor index.
 */
package com.fenrelio.sdk.domain.entities;

import com.fenrelio.sdk.location.Location;

import org.json.JSONObject;

public interface Item {
    default String getTitle() { return ""; }
    default String getShortTitle() { return getTitle(); }
    default String getLocalizedTitle(String nativeLanguageCode) { return null; }
    default String getLocalizedShortTitle(String nativeLanguageCode) { return null; }
    default String getDescription() { return ""; }
    default String getLocalizedDescription(String nativeLanguageCode) { return null; }
    default String[] getTags() { return new String[0]; }
    default String[] getKeywords() { return new String[0]; }
    default String[] getLocalizedKeywords(String nativeLanguageCode) { return new String[0]; }
    default String getBuildingRef() { return "no-building"; }
    default String getBuildingTitle() { return ""; }
    default String getId() { return null; }
    /**
     * Integer.MIN_VALUE marks an unknown distance, and setDistance does nothing by default, so
     * only types that override both keep a distance.
     */
    default int getDistance() { return Integer.MIN_VALUE; }
    default void setDistance(int distance) { }
    default int getFloorIndex() { return Integer.MIN_VALUE; }
    default String getFloorTitle() { return ""; }
    @ItemType default int getItemType() { return ItemType.UNKNOWN; }
    default int getIconResId() { return 0; }
    default String getLocalRef() { return ""; }
    default Location getLocation() { return null; }
    default JSONObject getProperties() { return new JSONObject(); }
}
