package com.fenrelio.sdk.maps;

import android.content.Context;

/**
 * Base factory that creates BottomSheets that can be added to the FenrelioMap
 */
public abstract class BottomSheetFactory {

    /**
     * Creates a new BottomSheet for the BottomSheetOptions
     *
     * @param parent Context to use when creating the BottomSheet
     * @param bottomSheetOptions options for the BottomSheet
     * @return BottomSheet for user interaction
     */
    public abstract BottomSheet build(final Context parent, final BottomSheetOptions bottomSheetOptions);
}
