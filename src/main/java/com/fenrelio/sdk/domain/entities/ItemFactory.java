/*
 * Builds Item objects: callers chain ItemBuilder setters, then build() copies every builder field
 * into a private ItemImpl, which answers the Item getters from those fields. Localized titles,
 * short titles, descriptions and keywords are not kept as fields but looked up on each call in a
 * nested "properties" object inside the item's JSON properties. Getters turn null tags, keywords
 * and properties into empty values, and building ref and floor index come from the Location when
 * one was set. Distance is the only value an item lets callers change after build.
 */
package com.fenrelio.sdk.domain.entities;

import android.text.TextUtils;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemFactory {

    /**
     * Every field is set once from the builder, except distance, which setDistance can change
     * later.
     */
    private static class ItemImpl implements Item {
        private final Location location;
        private final String localRef;
        private final String buildingTitle;
        private final String floorTitle;
        private final String title;
        private final String shortTitle;
        private final String description;
        private final String[] tags;
        private final String[] keywords;
        private int iconResId;
        private int distance;
        private final String id;
        private @ItemType
        int itemType;
        private JSONObject properties;

        /**
         * Copies references, not contents: the tags and keywords arrays and the properties
         * JSONObject are shared with whoever passed them to the builder, so later changes to them
         * show through the item.
         */
        private ItemImpl(ItemBuilder builder) {
            this.location     = builder.location;
            this.localRef     = builder.localRef;
            this.buildingTitle     = builder.buildingTitle;
            this.floorTitle   = builder.floorTitle;
            this.title        = builder.title;
            this.shortTitle   = builder.shortTitle;
            this.description  = builder.description;
            this.tags         = builder.tags;
            this.keywords     = builder.keywords;
            this.iconResId    = builder.iconResId;
            this.distance     = builder.distance;
            this.itemType     = builder.itemType;
            this.properties   = builder.properties;
            this.id           = builder.id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String[] getTags() {
            // A null array, the builder default, becomes a fresh empty array on each call.
            return tags != null ? tags : new String[0];
        }

        /**
         * Falls back to the interface default, here and in getFloorIndex, when the item was built
         * without setLocation.
         */
        @Override
        public String getBuildingRef() {
            return location != null ? location.getBuildingRef() : Item.super.getBuildingRef();
        }

        @Override
        public String getBuildingTitle() {
            return buildingTitle;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public int getDistance() {
            return distance;
        }

        @Override
        public void setDistance(int distance) {
            this.distance = distance;
        }

        @Override
        public int getFloorIndex() {
            return location != null ? location.getFloorIndex() : Item.super.getFloorIndex();
        }

        @Override
        public String getFloorTitle() {
            return floorTitle;
        }

        @Override
        public int getItemType() {
            return itemType;
        }

        @Override
        public int getIconResId() {
            return iconResId;
        }

        @Override
        public String getLocalRef() {
            return localRef;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public JSONObject getProperties() {
            // When none was set, each call returns a new empty JSONObject, so writes to it are not
            // kept.
            return properties != null ? properties : new JSONObject();
        }

        @Override
        public String[] getKeywords() {
            return keywords != null ? keywords : new String[0];
        }

        @Override
        public String getShortTitle() {
            // A null shortTitle, the builder default, falls back to the full title.
            return shortTitle != null ? shortTitle : getTitle();
        }

        /**
         * Tries "title:<code>" first and "<code>:title" second; an absent or empty first value
         * moves on. For code "de", an entry {"de:title":"Halle"} gives "Halle", and with neither
         * key the result is "" rather than the null of the interface default.
         */
        @Override
        public String getLocalizedTitle(String nativeLanguageCode) {
            String localizedTitleKey1 = "title:" + nativeLanguageCode;
            String localizedTitleKey2 = nativeLanguageCode + ":title";
            String localizedTitle1 = getStringProperty(localizedTitleKey1, "");
            return !TextUtils.isEmpty(localizedTitle1) ? localizedTitle1 :
                    getStringProperty(localizedTitleKey2, "");
        }

        @Override
        public String getLocalizedShortTitle(String nativeLanguageCode) {
            String localizedTitleKey1 = "shortTitle:" + nativeLanguageCode;
            String localizedTitleKey2 = nativeLanguageCode + ":shortTitle";
            String localizedTitle1 = getStringProperty(localizedTitleKey1, "");
            return !TextUtils.isEmpty(localizedTitle1) ? localizedTitle1 :
                    getStringProperty(localizedTitleKey2, "");
        }

        @Override
        public String getLocalizedDescription(String nativeLanguageCode) {
            String localizedTitleKey1 = "description:" + nativeLanguageCode;
            String localizedTitleKey2 = nativeLanguageCode + ":description";
            String localizedTitle1 = getStringProperty(localizedTitleKey1, "");
            return !TextUtils.isEmpty(localizedTitle1) ? localizedTitle1 :
                    getStringProperty(localizedTitleKey2, "");
        }

        @Override
        public String[] getLocalizedKeywords(String nativeLanguageCode) {
            String localizedTitleKey1 = "keywords:" + nativeLanguageCode;
            String localizedTitleKey2 = nativeLanguageCode + ":keywords";
            // Checks for null, not emptiness: an empty array under the first key is returned as
            // is, and with neither key the result is null, unlike the interface default of an
            // empty array.
            String[] localizedTitle1 = getStringArrayProperty(localizedTitleKey1, null);
            return localizedTitle1 != null ? localizedTitle1 :
                    getStringArrayProperty(localizedTitleKey2, null);
        }

        /**
         * Reads a string array from the object stored under "properties" inside getProperties(),
         * converted by Utils.toStringArray.
         */
        private String[] getStringArrayProperty(String key, String[] defaultValue) {
            try {
                // With no nested "properties" object, including when no properties were set at
                // all, getJSONObject throws; the exception is logged through Monitor and the
                // default is returned.
                JSONObject properties = getProperties().getJSONObject("properties");
                if (properties.has(key)) {
                    return Utils.toStringArray(properties.getJSONArray(key));
                }
                else {
                    return defaultValue;
                }
            }
            catch (JSONException e) {
                // A key that holds a non-array value also ends here through getJSONArray and
                // yields the default.
                Monitor.e(e);
            }
            return defaultValue;
        }

        /**
         * String counterpart of getStringArrayProperty, with the same nested lookup and error
         * handling.
         */
        private String getStringProperty(String key, String defaultValue) {
            try {
                JSONObject properties = getProperties().getJSONObject("properties");
                if (properties.has(key)) {
                    return properties.getString(key);
                }
                else {
                    return defaultValue;
                }
            }
            catch (JSONException e) {
                Monitor.e(e);
            }
            return defaultValue;
        }

        @Override
        public String toString() {
            // Shows only title, location and tags; the other fields are left out of the text.
            return Utils.toString(
                    Item.class, this,
                    "title=" + title,
                    "location= " + location,
                    "tags=" + Arrays.toString(tags));
        }
    }


    /**
     * Not instantiable; items are made through ItemBuilder.
     */
    private ItemFactory() {

    }

    /**
     * These field defaults decide what an item built from unset fields returns: empty strings for
     * text, null arrays and properties (reported as empty by the getters), no location, type
     * UNKNOWN and distance Integer.MIN_VALUE.
     */
    public static class ItemBuilder {
        private Location location;
        private String localRef = "";
        private String buildingTitle = "";
        private String floorTitle = "";
        private String title = "";
        private String shortTitle;
        private String description = "";
        private String[] tags = null;
        private String[] keywords = null;
        private int iconResId = 0;
        private int distance = Integer.MIN_VALUE;
        private @ItemType int itemType = ItemType.UNKNOWN;
        private JSONObject properties = null;
        private String id = null;

        public ItemBuilder() {

        }

        /**
         * Without a location, the item reports "no-building" as building ref and Integer.MIN_VALUE
         * as floor index.
         */
        public ItemBuilder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public ItemBuilder setLocalRef(String localRef) {
            this.localRef = localRef;
            return this;
        }

        public ItemBuilder setBuildingTitle(String buildingTitle) {
            this.buildingTitle = buildingTitle;
            return this;
        }

        public ItemBuilder setFloorTitle(String floorTitle) {
            this.floorTitle = floorTitle;
            return this;
        }

        public ItemBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ItemBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ItemBuilder setTags(String[] tags) {
            this.tags = tags;
            return this;
        }

        public ItemBuilder setKeywords(String[] keywords) {
            this.keywords = keywords;
            return this;
        }

        public ItemBuilder setItemType(@ItemType int itemType) {
            this.itemType = itemType;
            return this;
        }

        public ItemBuilder setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        /**
         * Localized texts are read from a nested object at key "properties" in this JSON, for
         * example {"properties":{"title:fr":"Gare"}}.
         */
        public ItemBuilder setProperties(JSONObject properties) {
            this.properties = properties;
            return this;
        }

        public ItemBuilder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Each call makes a new item, but items built from the same builder share its arrays and
         * properties object.
         */
        public Item build() {
            return new ItemImpl(this);
        }
    }
}
