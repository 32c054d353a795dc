/*
 * A frame that places itself over a map. It is sized as a square of the screen's smaller side and
 * centers its children. updatePosition moves it so its middle sits on the screen point of a
 * coordinate decoded from the data given to setZ. That only happens once setMap has supplied the
 * map, a map view has been found or set, and data is present. Subclasses get the screen point, the
 * camera and the meters-per-pixel value through onPositionChanged. Detaching from the window drops
 * the map view but keeps the map.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class BaseMarkerView extends FrameLayout {

    private MapboxMap mapboxMap;
    private MapView mapView;
    /**
     * Stays null until setZ; while it is null, updatePosition does nothing.
     */
    protected AnimationData animationData = null;

    static final class AnimationData {
        private byte[] data = new byte[0];

        void setData(byte[] data) {
            this.data = data;
        }

        byte[] getData() {
            return data;
        }
    }

    public BaseMarkerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A view normally has no parent yet while it is being constructed, so the map view is
        // usually found later in onAttachedToWindow.
        attachToMap(findMapView());
    }

    public BaseMarkerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        attachToMap(findMapView());
    }

    public BaseMarkerView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        attachToMap(findMapView());
    }

    /**
     * Looks only at the parent and the grandparent; a map view nested any deeper is not found, and
     * null is returned.
     */
    private MapView findMapView() {
        ViewParent viewParent = getParent();
        if (viewParent instanceof MapView) {
            return (MapView) viewParent;
        } else if (viewParent != null) {
            if (viewParent.getParent() instanceof MapView) {
                return (MapView) viewParent.getParent();
            }
        }
        return null;
    }


    /**
     * Attaches to the given map view and sizes this view to a square of the screen's smaller
     * dimension.
     */
    private void attachToMap(MapView mapView) {
        if (mapView != null) {
            setMapView(mapView);
        }
        // Sizing happens even when no map view was found. Example: a 1080x2340 screen gives a
        // 1080x1080 square.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int minDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        setLayoutParams(new ViewGroup.LayoutParams(minDimension, minDimension));
    }

    /**
     * Add a custom view to this container. The view is centered in this container
     *
     * @param child   View to be added to this layout
     * @param index   Position in the view hierarchy
     * @param params  View's layout parameters
     */
    @Override
    public void addView(final View child, final int index, ViewGroup.LayoutParams params) {
        // In the layout editor children are dropped entirely.
        if (isInEditMode()) {
            return;
        }
        // Frame params are changed in place to centered gravity. Params of any other non-null type
        // are passed through unchanged.
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
            child.setLayoutParams(params);
        }
        else if (params == null) {
            // With no params, the child wraps its content and is centered.
            FrameLayout.LayoutParams frameParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.CENTER;
            child.setLayoutParams(frameParams);
            params = frameParams;
        }
        super.addView(child, index, params);
    }

    public void updatePosition() {
        if (animationData != null && animationData.getData() != null) {
            if (mapboxMap != null && mapView != null) {
                // The first decoded value is used as latitude and the second as longitude.
                double[] items = LocationBridge.getInstance().decodeCoordinates(animationData.getData());
                LatLng latLng = new LatLng(items[0], items[1]);
                PointF screenPoint = mapboxMap.getProjection().toScreenLocation(latLng);
                CameraPosition cameraPosition = mapboxMap.getCameraPosition();
                // Tilts the view about its X axis to match the camera tilt.
                setRotationX((float) cameraPosition.tilt);
                // Centers the view on the point. Example: point x 500 and width 1080 give a
                // translationX of 500 - 540 = -40.
                setTranslationX(screenPoint.x - getWidth() / 2);
                setTranslationY(screenPoint.y - getHeight() / 2);
                // Meters per pixel at this latitude, passed on as the divisor that AccuracyView
                // uses for its radius.
                float maxAccuracy = (float) mapboxMap.getProjection().getMetersPerPixelAtLatitude(latLng.getLatitude());
                onPositionChanged(screenPoint, cameraPosition, maxAccuracy);
            }
        }
    }


    protected void onPositionChanged(final PointF screenPoint,
                                     final CameraPosition cameraPosition,
                                     final float maxAccuracy) {
        //Do nothing
    }

    AnimationData getAnimationData() {
        return animationData;
    }

    /**
     * Called when this view is attached to a window. At this point it has a Surface and will start
     * drawing
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setMapView(findMapView());
    }

    /**
     * Releases the reference to the map view when this view is detached from the window
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Without the map view, updatePosition stops doing anything until a map view is set again.
        mapView = null;
    }

    void setMap(FenrelioMap fenrelioMap) {
        this.mapboxMap = fenrelioMap.getMapboxMap();
    }

    void setMapView(final MapView mapView) {
        // A null argument keeps any existing map view reference.
        if (mapView == null) {
            return;
        }
        // Raises the view tagged "compassView" in the map's hierarchy, if one is found.
        View compassView = mapView.findViewWithTag("compassView");
        if (compassView != null) {
            compassView.bringToFront();
        }
        this.mapView = mapView;
    }

    public void setZ(AnimationData animationData) {
        // Repositions immediately with the new data.
        this.animationData = animationData;
        updatePosition();
    }
}
