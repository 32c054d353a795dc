package com.fenrelio.sdk.maps;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * BottomSheetOptions provide the necessary data for a {@link BottomSheetFactory} to create
 * an UI for user interaction
 *
 * @param <T> the type of options
 */
public abstract class BottomSheetOptions<T> {

    /**
     * All fields stay null until the matching with* method is called.
     */
    private FenrelioMap map;
    private FenrelioMapView mapView;
    private Parcelable payload;
    private BottomSheetCallback callback;

    public final BottomSheetCallback getCallback() {
        return callback;
    }

    public final FenrelioMap getMap() {
        return map;
    }

    public final FenrelioMapView getMapView() {
        return mapView;
    }

    public final Parcelable getPayload() {
        return payload;
    }

    /**
     * Callback for controlling the bottom sheet
     */
    public interface BottomSheetCallback {
        /**
         * Implemented by the sheet's host so a sheet can change its own state.
         */
        void collapse();
        void detach();
        void expand();
        void halfExpand();
        void saveInstanceState(Bundle savedState);
        void slide(float slideOffset);
        void updatePeek();
    }

    /**
     * Main claim for BottomSheetOptions is to encapsulate the generics and therefore return
     * concrete sub class type of BottomSheetOptions
     *
     * @return generic type that is actual BottomSheetOptions subclass
     */
    protected abstract T getThis();

    /**
     * Each with* method changes this instance and returns getThis(), so chains keep the concrete
     * subclass type.
     */
    public T withCallback(final BottomSheetCallback callback) {
        this.callback = callback;
        return getThis();
    }

    public T withMap(final FenrelioMap fenrelioMap) {
        map = fenrelioMap;
        return getThis();
    }

    public T withMapView(final FenrelioMapView fenrelioMapView) {
        mapView = fenrelioMapView;
        return getThis();
    }

    public T withPayload(final Parcelable parcelable) {
        payload = parcelable;
        return getThis();
    }

 }
