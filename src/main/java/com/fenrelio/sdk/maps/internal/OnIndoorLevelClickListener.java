package com.fenrelio.sdk.maps.internal;

import com.fenrelio.sdk.maps.model.IndoorLevel;

/**
 * Callbacks for indoor level clicks.
 */

public interface OnIndoorLevelClickListener {
    /**
     * Called with the level that was clicked.
     */
    void onFloorClick(IndoorLevel level);
}
