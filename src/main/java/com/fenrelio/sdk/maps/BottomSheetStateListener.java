package com.fenrelio.sdk.maps;

/**
 * A listener that you can set on your BottomSheet in order to listen for drags or state changes.
 */
public interface BottomSheetStateListener {

    /**
     * Called when the {@link BottomSheet} is attached.
     *
     * @param bottomSheet the bottom sheet that changed state
     */
    default void onAttach(BottomSheet bottomSheet) {

    }

    /**
     * Called when the {@link BottomSheet} has detached.
     *
     * @param bottomSheet the bottom sheet that changed state
     */
    default void onDetach(BottomSheet bottomSheet) {

    }

    /**
     * Called when the bottom sheet is hidden.  This is different than
     * the {@link #onCollapsed(BottomSheet) collapsed} state,
     * during which the bottom sheet is still visible.
     */
    default void onHidden() {

    }

    /**
     * Called when a {@link BottomSheet} changes to an expanded state.
     *
     * @param bottomSheet the bottom sheet that changed state
     */
    default void onExpanded(BottomSheet bottomSheet) {

    }

    /**
     * Called when a {@link BottomSheet} reaches an half expanded state.
     *
     * @param bottomSheet the bottom sheet that changed state
     */
    default void onHalfExpanded(BottomSheet bottomSheet) {

    }

    /**
     * Called when a {@link BottomSheet} changes to a collapsed state.
     *
     * @param bottomSheet the bottom sheet that changed state
     */
    default void onCollapsed(BottomSheet bottomSheet) {

    }

    /**
     * Called when a {@link BottomSheet} changes its slide offset.
     *
     * @param bottomSheet the bottom sheet that changed state
     * @param slideOffset the slide offset
     */
    default void onSlide(BottomSheet bottomSheet, float slideOffset) {

    }

}
