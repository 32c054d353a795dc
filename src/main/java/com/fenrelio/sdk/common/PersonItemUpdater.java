/*
 * Mirrors live person positions into the search repository. Each live update replaces the whole
 * set of person items with those parsed from the GeoJSON payload. Items are also kept locally so
 * the next update can remove exactly what was added. Building and floor titles come from the
 * features passed at construction.
 */
package com.fenrelio.sdk.common;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.entities.ItemFactory;
import com.fenrelio.sdk.live.LiveServices;
import com.fenrelio.sdk.live.LiveUpdateListener;
import com.fenrelio.sdk.location.LocationFactory;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.search.SearchIndexUpdater;
import com.fenrelio.sdk.search.SearchManager;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PersonItemUpdater implements SearchIndexUpdater, LiveUpdateListener
{
    /**
     * Copy-on-write, so clearItems can remove entries while iterating.
     */
    private final CopyOnWriteArraySet<Item> items = new CopyOnWriteArraySet<>();
    private final List<MetaFeature> features;

    PersonItemUpdater(List<MetaFeature> features) {
        this.features = features;
    }

    private void clearItems() {
        for (Item item : items) {
            items.remove(item);
            SearchManager.getRepository().remove(item);
        }
    }

    @Override
    public void onUpdateAvailable(String data) {
        try {
            // Items are cleared before parsing, so a payload that fails to parse leaves no person
            // items until the next good update.
            clearItems();
            List<Item> list = parseItems(data);
            for (Item item : list) {
                addItem(item);
            }
        } catch (Exception e) {
            Monitor.e(e);
        }
    }

    @Override
    public void onError(String errorInfo) {
    }

    @Override
    public void start() {
        // Registration makes onUpdateAvailable receive payloads. stop only unregisters and leaves
        // the current items in the repository.
        LiveServices.getLive().addListener(this);
    }

    @Override
    public void stop() {
        LiveServices.getLive().removeListener(this);
    }

    private void addItem(Item item) {
        items.add(item);
        SearchManager.getRepository().add(item);
    }

    private List<Item> parseItems(String json) throws JSONException {
        List<Item> result = new ArrayList<>();
        JSONObject collection = new JSONObject(json);
        JSONArray features = collection.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject properties = feature.getJSONObject("properties");
            // Only features whose subType is exactly person are kept. A feature without properties
            // or subType throws and discards the whole update.
            if (properties.getString("subType").compareTo("person") == 0) {
                result.add(parseItem(feature));
            }
        }
        return result;
    }

    private Item parseItem(JSONObject feature) throws JSONException {
        JSONObject properties = feature.getJSONObject("properties");
        String title = properties.getString("title");
        int level = properties.getInt("layerIndex");
        String buildingRef = properties.getString("buildingRef");
        String id = feature.getString("id");
        JSONObject geometry = feature.getJSONObject("geometry");
        JSONArray coords = geometry.getJSONArray("coordinates");
        // GeoJSON lists longitude first, so index 1 is latitude.
        double lat = coords.getDouble(1);
        double lon = coords.getDouble(0);
        MetaFeature f = findFeatureByBuildingRef(buildingRef, features);
        String buildingName = null;
        String levelName = null;
        // With no feature for the building ref, building and floor titles stay null.
        if (f != null) {
            buildingName = f.getTitle();
            levelName = findFloorName(level, f);
        }
        return new ItemFactory.ItemBuilder()
                .setId(id)
                .setLocation(LocationFactory.create("live", lat, lon, buildingRef, level))
                .setTitle(title)
                .setFloorTitle(levelName)
                .setBuildingTitle(buildingName)
                .setIconResId(R.drawable.ic_sp_live_user)
                .setItemType(6)
                .build();
    }

    private static MetaFeature findFeatureByBuildingRef(String buildingRef, List<MetaFeature> features) {
        for (MetaFeature mf : features) {
            if (buildingRef.equals(mf.getBuildingRef())) {
                return mf;
            }
        }
        return null;
    }

    private static String findFloorName(int level, MetaFeature feature) {
        int[] floors = feature.getFloorIndexList();
        String[] titles = feature.getFloorNameList();
        // Floor indexes and names are parallel arrays; for example, indexes [0,1] with names
        // [Ground, First] map level 1 to First. An unmatched level gives null.
        for (int i = 0; i < floors.length; i++) {
            if (level == floors[i]) {
                return titles[i];
            }
        }
        return null;
    }
}
