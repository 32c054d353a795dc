/*
 * Holds the package's shared meta state: the feature repository plus the latest raw JSON
 * collections for assets, buildings and POIs, stored through the setters. init creates the
 * repository, hands the context to MetaItemFactory and starts MetaLoader, so getRepository returns
 * null until it runs. getJson maps an item type to a collection and returns the matching raw
 * feature, or an empty object.
 */
package com.fenrelio.sdk.meta;

import android.content.Context;

import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.utils.internal.Monitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to meta data.
 */
public final class MetaServices {

    private static JSONObject assets;
    private static JSONObject buildings;

    @Deprecated
    private static boolean isOfflineBundleEnabled = false;
    private static JSONObject pois;
    private static Repository repository;

    static void destroy() {
        MetaLoader.destroy();
    }

    @SuppressWarnings({"SameParameterValue", "unused"})
    @Deprecated
    public static void enableOfflineBundle(boolean enabled) {
        isOfflineBundleEnabled = enabled;
    }

    /**
     * Beacons map to the assets collection. "liveRoom" searches POIs by local reference only,
     * because the empty id switches parseJson to its localRef branch. Unknown types give an empty
     * object.
     */
    static JSONObject getJson(String id, String localRef, String type) {
        if (type.equals("beacon")) {
            return parseJson(id, localRef, assets);
        } else if (type.equals("poi")) {
            return parseJson(id, localRef, pois);
        } else if (type.equals("building")) {
            return parseJson(id, localRef, buildings);
        } else if (type.equals("liveRoom")) {
            return parseJson("", localRef, pois);
        } else {
            return new JSONObject();
        }
    }

    public static Repository getRepository() {
        return repository;
    }

    static void init(Context applicationContext) {
        repository = new MetaFeatureCache();
        MetaItemFactory.init(applicationContext);
        MetaLoader.init();
    }

    @Deprecated
    public static boolean isOfflineBundleEnabled() {
        return isOfflineBundleEnabled;
    }

    /**
     * Returns the first feature whose "id" equals id or, when id is empty, whose
     * properties.localRef equals localRef. A null collection, no match, or a JSONException such as
     * a feature lacking the key stops the search and gives a new empty JSONObject.
     */
    private static JSONObject parseJson(String id, String localRef, JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("features");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!id.isEmpty()) {
                        if (jsonArray.getJSONObject(i).getString("id").equals(id)) {
                            return jsonArray.getJSONObject(i);
                        }
                    } else {
                        if (jsonArray.getJSONObject(i).getJSONObject("properties").getString("localRef").equals(localRef)) {
                            return jsonArray.getJSONObject(i);
                        }
                    }
                }
            } catch (JSONException e) {
                Monitor.e(e);
            }
        }

        return new JSONObject();
    }

    static void setAssetsJson(JSONObject object) {
        assets = object;
    }

    static void setBuildingJson(JSONObject object) {
        buildings = object;
    }

    static void setPoiJson(JSONObject object) {
        pois = object;
    }

    static JSONObject getJson(String id, String localRef, int itemType) {
        return getJson(id, localRef, toSubTypeString(itemType));
    }

    /**
     * Any other value becomes "unknown", for which getJson returns an empty object.
     */
    private static String toSubTypeString(int itemType) {
        switch (itemType) {
            case 1: return "poi";
            case 2: return "beacon";
            case 0: return "building";
            case 7: return "liveRoom";
            default: return "unknown";
        }
    }
}
