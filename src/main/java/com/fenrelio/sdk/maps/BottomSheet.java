package com.fenrelio.sdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.fenrelio.sdk.R;

/**
 * Base class to create custom bottom sheets for {@link FenrelioMapView} and
 * {@link BottomSheetFactory BottomSheetFactories}.
 */
public abstract class BottomSheet {

    public static final String BUNDLE_CLASS_NAME =
            "com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME";

    private OnDetachCallback onDetachCallback = null;
    private OnResultCallback onResultCallback = null;
    private OnActionCallback onActionCallback = null;
    private View view;
    /**
     * Defaults to the bottom_bar_peek dimension. setPeek and measureViewAndSetPeek replace it.
     */
    private int peek;

    /**
     * Callback to be invoked when the BottomSheet is detached
     */
    public interface OnDetachCallback {
        void onDetached();
    }

    /**
     * Callback to deliver the result of a BottomSheet interaction
     * @param <T> the type of payload
     */
    public interface OnResultCallback<T> {
        /**
         * @param result the result of the interaction
         */
        void onResult(T result);
    }

    /**
     * Callback to indicate a user action from the UI
     */
    public interface OnActionCallback {
        /**
         * Used to indicate a user action, like a button press from the UI
         */
        void onAction();
    }

    /**
     * Called when sheet is detached from the UI
     */
    public void onDetach() {
    }

    /**
     * Called if sheet is dragged
     */
    public void onDragged() {
    }


    /**
     * Override to prepare this BottomSheet for collapsing
     */
    public void prepareCollapse() {
    }

    public void restoreSavedState(final Bundle savedState) {
    }

    /**
     * Constructor for any valid BottomSheet
     * @param context Context required for resources
     * @param options {@link BottomSheetOptions} object for this BottomSheet
     */
    public BottomSheet(final Context context, final BottomSheetOptions options) {
        // The peek default is read from resources at construction. Subclasses may change it
        // afterwards.
        peek = context.getResources().getDimensionPixelSize(R.dimen.bottom_bar_peek);
    }

    /**
     * Override this method if you need to animate or update map's camera while BottomSheet
     * overlays the map
     * @return true if this BottomSheet animates the camera
     */
    public boolean animatesCamera() {
        return false;
    }

    /**
     * Called when this BottomSheet slides
     * @param slideOffset slide offset
     */
    public void onSlide(final float slideOffset) {}

    /**
     * If the bottom sheet's peek value should be different in the half expanded state than for the
     * collapsed state, the height should be overridden and returned here.
     * @return the height for the half expanded state
     */
    public int getHalfExpandedHeight() {
        // By default the half-expanded height equals the collapsed peek.
        return peek;
    }

    OnDetachCallback getOnDetachCallback() {
        return onDetachCallback;
    }

    OnResultCallback getOnResultCallback() {
        return onResultCallback;
    }

    final int getPeek() {
        return peek;
    }

    /**
     * Get the content view
     * @return View for bottom sheet to be shown
     */
    public final View getView() {
        if (view == null) {
            // Subclasses must call setView before anything asks for the content view.
            throw new IllegalStateException("Call setView() first");
        }
        return view;
    }

    /**
     * Get parcelable data of this BottomSheet
     * @return Parcelable payload, null by default
     */
    public Parcelable getPayload() {
        return null;
    }

    /**
     * Override this method and return true if this BottomSheet has a half expanded state.
     */
    public boolean hasHalfExpandedState() {
        return false;
    }

    /**
     * Measures the given view and sets its measured height as the peek.
     * @param view BottomSheet's content to measure
     */
    public final void measureViewAndSetPeek(final View view) {
        // An UNSPECIFIED spec lets the view report its full natural height, so the whole content
        // becomes the peek. Later content changes need a new measurement.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setPeek(view.getMeasuredHeight());
    }

    /**
     * Override this method if the BottomSheet handles the back button press.
     * @return true if this BottomSheet consumes the event, false otherwise
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Override if something has to happen when the BottomSheet state switches to collapsed
     */
    public void onCollapsed() {
    }

    /**
     * Override if something has to happen when the BottomSheet state switches to expanded
     */
    public void onExpanded() {
    }

    /**
     * Override if something has to happen when the BottomSheet state switches to half expanded
     */
    public void onHalfExpanded() {
    }

    public void refresh() {
    }

    /**
     * Sets callback to be invoked on a user action
     * @param onActionCallback callback to be invoked
     */
    public final void setOnActionCallback(final OnActionCallback onActionCallback) {
        this.onActionCallback = onActionCallback;
    }

    /**
     * Sets callback to be invoked when BottomSheet is detached
     * @param onDetachCallback callback to be invoked
     */
    public final void setOnDetachCallback(final OnDetachCallback onDetachCallback) {
        this.onDetachCallback = onDetachCallback;
    }

    /**
     * Sets callback to be invoked with resulting data
     * @param onResultCallback callback to be invoked
     */
    public final void setOnResultCallback(final OnResultCallback onResultCallback) {
        this.onResultCallback = onResultCallback;
    }

    /**
     * @param peekValue Peek is the height in pixels to use for the bottom sheet when in its
     * "collapsed" state, which is the default state shown to the user.
     */
    public final void setPeek(final int peekValue) {
        // Any int is accepted without a range check. Call updatePeek on the options callback to
        // apply it.
        peek = peekValue;
    }

    /**
     * Overriding class should create the content view needed and pass it as an argument via this
     * method.
     *
     * @param view The content view to be used when this state is displayed
     */
    public final void setView(final View view) {
        // The last call wins. Passing null makes getView throw again.
        this.view = view;
    }

    /**
     * The default does nothing. Override it to react to new options on an existing sheet.
     */
    public void update(final Context context, final BottomSheetOptions bottomSheetOptions){}

}
