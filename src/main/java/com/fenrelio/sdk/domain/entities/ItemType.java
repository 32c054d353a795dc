/*
 * Lists the item kind codes as int constants under a source-retained IntDef, so Android lint
 * checks values given to @ItemType ints at no runtime cost; UNKNOWN (-1) is the default.
 */
package com.fenrelio.sdk.domain.entities;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef(value = {ItemType.UNKNOWN, ItemType.POI, ItemType.BEACON,
        ItemType.MAP_FEATURE, ItemType.SEARCH_SUGGESTION, ItemType.BUILDING,
        ItemType.LIVE_USER, ItemType.LIVE_ROOM, ItemType.LAD})

public @interface ItemType {
    int UNKNOWN = -1;
    int BUILDING = 0;
    int POI = 1;
    int BEACON = 2;
    int MAP_FEATURE = 3;
    int SEARCH_SUGGESTION = 4;
    int LIVE_USER = 6;
    int LIVE_ROOM = 7;
    int LAD = 8;
}
