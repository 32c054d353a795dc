/*
 * Builds display Items from MetaFeatures, filling in the enclosing building's title, a floor name
 * and an icon resource. from first makes sure the static buildings list is loaded from the
 * repository, then classifies the feature as building, beacon or POI. For beacons and POIs it
 * looks up the matching building by building reference. init must run before from, since
 * appContext is used both for the buildings query and for the icon lookup.
 */
package com.fenrelio.sdk.meta;

import android.content.Context;
import android.text.TextUtils;

import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.entities.ItemFactory;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.location.LocationFactory;
import com.fenrelio.sdk.utils.ResourceMapper;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class for creating {@link Item Items} out of {@link MetaFeature MetaFeatures}.
 */
public class MetaItemFactory {
    private static Context appContext;
    /**
     * Cached across calls; initBuildings reloads it only while it is null or empty.
     */
    private static List<MetaFeature> buildings;

    private static MetaFeature findBuilding(MetaFeature metaFeature, List<MetaFeature> buildings) {
        for (MetaFeature building : buildings) {
            if (metaFeature.getBuildingRef().equals(building.getBuildingRef())) {
                return building;
            }
        }

        return null;
    }

    /**
     * Floor index and name lists are parallel arrays: with indices {0, 1} and names {"G", "1st"},
     * a floor index of 1 yields "1st", while an index not listed yields null.
     */
    private static String findFloorName(MetaFeature metaItem, MetaFeature building) {
        int[] floorIndices = building.getFloorIndexList();
        String[] floorNames = building.getFloorNameList();
        for (int i = 0; i < floorIndices.length; i++) {
            if (metaItem.getFloorIndex() == floorIndices[i]) {
                return floorNames[i];
            }
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public static Item from(MetaFeature metaFeature) {
        // Runs on every call but queries the repository only until a non-empty list is cached; a
        // failed query leaves buildings unchanged.
        initBuildings();

        String buildingTitle = null;
        String floorName = null;
        int iconRes = 0;
        int itemType = resolveItemType(metaFeature);

        // 1 = POI, 2 = beacon; anything else is treated as a building
        switch (itemType) {
            case 1:
            case 2:
                // When no building matches, the building title, floor name and icon stay null,
                // null and 0.
                MetaFeature building = buildings == null ? null : findBuilding(metaFeature, buildings);
                if (building != null) {
                    buildingTitle = building.getTitle();
                    floorName = findFloorName(metaFeature, building);
                    iconRes = ResourceMapper.getIconRes(appContext, metaFeature.getCssClass());
                }

                break;
            default:
                // For a building, the feature's own title serves as the building title and the
                // icon is the fixed building category.
                buildingTitle = metaFeature.getTitle();
                floorName = null;
                iconRes = ResourceMapper.getIconRes(appContext, "category_building");
        }

        // Properties are the raw feature JSON held by MetaServices, looked up by id or local
        // reference in the collection for the resolved type.
        return new ItemFactory.ItemBuilder()
                .setLocation(LocationFactory.create(metaFeature))
                .setLocalRef(metaFeature.getLocalRef())
                .setTitle(resolveTitle(metaFeature))
                .setDescription(metaFeature.getDescription())
                .setFloorTitle(floorName)
                .setBuildingTitle(buildingTitle)
                .setTags(metaFeature.getTags().toArray(new String[]{}))
                .setKeywords(metaFeature.getKeywords().toArray(new String[]{}))
                .setIconResId(iconRes)
                .setItemType(itemType)
                .setProperties(MetaServices.getJson(metaFeature.getId(), metaFeature.getLocalRef(), itemType))
                .build();
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static void initBuildings() {
        if (buildings == null || buildings.isEmpty()) {
            try {
                MetaQuery metaQuery = new MetaQuery.Builder(appContext, MetaQuery.DataType.BUILDINGS).build();
                buildings = MetaServices.getRepository().query(metaQuery);
            } catch (QueryException e) {
                Monitor.e(e);
            }
        }
    }

    // 0 = building, 1 = POI, 2 = beacon
    private static int resolveItemType(MetaFeature metaFeature) {
        // A subtype of exactly "building" takes precedence over an asset tracking id; otherwise a
        // non-empty asset tracking id marks a beacon.
        if (metaFeature.getSubType().compareTo("building") == 0) {
            return 0;
        } else if (!metaFeature.getAssetTrackingId().isEmpty()) {
            return 2;
        } else {
            return 1;
        }
    }

    private static String resolveTitle(MetaFeature metaFeature) {
        // Falls back from title to description to an empty string, so the item title is never
        // null.
        if (!TextUtils.isEmpty(metaFeature.getTitle())) {
            return metaFeature.getTitle();
        } else if(!TextUtils.isEmpty(metaFeature.getDescription())) {
            return metaFeature.getDescription();
        }
        return "";
    }

    @SuppressWarnings("unused")
    public static List<Item> from(List<MetaFeature> metaItems) {
        List<Item> resultItems = new ArrayList<>();
        for(MetaFeature metaItem : metaItems) {
            resultItems.add(from(metaItem));
        }

        return resultItems;
    }

    private MetaItemFactory() {}
}
