/*
 * Marker view that shows the user's position as a pulsing image beneath a pointer image, plus an
 * accuracy view that setMapView looks up in the map view. Construction adds both images, starts
 * the pulse, creates a heading sensor and applies XML attributes. It also registers activity
 * callbacks that pause and resume the pulse with the hosting activity. Heading readings are
 * unwrapped so they stay continuous, then passed to the current orientation listener, which either
 * turns the map bearing or turns the accuracy view.
 */
package com.fenrelio.sdk.maps;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.fenrelio.sdk.R;
import com.fenrelio.sdk.utils.internal.HeadingSensor;

public final class UserLocationView extends BaseMarkerView {

    /**
     * Last applied heading in degrees; it is not kept within 0 to 360, since unwrapping can carry
     * it past either end.
     */
    private float heading;
    /**
     * Off by default, so sensor readings are ignored and startHeading does nothing until
     * setHeadingEnabled(true).
     */
    private boolean headingEnabled = false;
    private FenrelioMap map;
    private HeadingSensor headingSensor;
    private AccuracyView accuracyView;
    private ImageView pulseView;
    private ImageView locationPointer;
    private ObjectAnimator pulseAnimator;

    /**
     * Starts in map rotation mode; the package-private setters swap in a new listener instance,
     * which gets the next reading.
     */
    private OrientationListener orientationListener = new MapRotationListener();

    /**
     * Constructors & inflation
     */

    @SuppressWarnings("unused")
    public UserLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initViews must run before applyAttributes because the attribute setters write to the
        // image views it creates.
        initViews(context);
        applyAttributes(context, attrs);
    }

    public UserLocationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
        applyAttributes(context, attrs);
    }

    public UserLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UserLocationView, 0, 0);
        try {
            typedArray.hasValue(R.styleable.UserLocationView_accuracyColor);
            if (typedArray.hasValue(R.styleable.UserLocationView_pulseColor)) {
                // Applied as a colour filter on the pulse image; presence is checked first, so the
                // blue fallback is rarely reached.
                int pulseColor = typedArray.getColor(R.styleable.UserLocationView_pulseColor, Color.BLUE);
                setPulseColor(pulseColor);
            }
            if (typedArray.hasValue(R.styleable.UserLocationView_pulseImage)) {
                Drawable pulseDrawable = typedArray.getDrawable(R.styleable.UserLocationView_pulseImage);
                setPulseImage(pulseDrawable);
            }
            if (typedArray.hasValue(R.styleable.UserLocationView_locationPointer)) {
                Drawable pointerDrawable = typedArray.getDrawable(R.styleable.UserLocationView_locationPointer);
                setLocationPointer(pointerDrawable);
            }
            // Both dimensions must be given; setting only one leaves the pointer at its default
            // location_point size.
            if (typedArray.hasValue(R.styleable.UserLocationView_pointerWidth)
                    && typedArray.hasValue(R.styleable.UserLocationView_pointerHeight)) {
                int pointerWidth = typedArray.getDimensionPixelSize(R.styleable.UserLocationView_pointerWidth, getResources().getDimensionPixelSize(R.dimen.location_point));
                int pointerHeight = typedArray.getDimensionPixelSize(R.styleable.UserLocationView_pointerHeight, getResources().getDimensionPixelSize(R.dimen.location_point));
                setPointerSize(pointerWidth, pointerHeight);
            }
        } finally {
            typedArray.recycle();
        }
    }

    private void initViews(Context context) {
        // Callbacks are registered on the application, so they fire for every activity; each
        // handler filters them with isCurrentActivity.
        Context ctx = context.getApplicationContext();
        if (ctx instanceof Application) {
            registerLifecycleCallbacks((Application) ctx);
        }

        pulseView = new ImageView(context);
        FrameLayout.LayoutParams pulseTopLP = new FrameLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.pulse_size),
                context.getResources().getDimensionPixelSize(R.dimen.pulse_size));
        pulseView.setLayoutParams(pulseTopLP);
        pulseView.setImageResource(R.drawable.pulse);
        addView(pulseView);
        // The pulse starts at once, except in the layout editor, where startPulse creates no
        // animator.
        startPulse();

        locationPointer = new ImageView(context);
        FrameLayout.LayoutParams pointerTopLP = new FrameLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.location_point),
                context.getResources().getDimensionPixelSize(R.dimen.location_point));
        locationPointer.setLayoutParams(pointerTopLP);
        locationPointer.setImageResource(R.drawable.location_pointer);
        addView(locationPointer);

        headingSensor = new HeadingSensor(context);
        // The listener runs for every reading but acts only while heading is enabled; the event
        // value is taken as an azimuth in degrees.
        headingSensor.setListener((event) -> {
            if (headingEnabled) {
                float azimuth = (float) event;
                // keep the heading continuous across the 0/360 boundary
                float difference = heading - azimuth;
                // Example: heading 350 and reading 10 give a difference of 340, so the azimuth
                // becomes 370 and the rotation moves 20 degrees forward instead of swinging back
                // 340; heading 10 and reading 350 give -340, so the azimuth becomes -10.
                if (difference > 180.0f) {
                    azimuth = (float) (azimuth + 360.0);
                } else if (difference < -180.0f) {
                    azimuth = (float) (azimuth - 360.0);
                }
                heading = azimuth;
                orientationListener.onHeadingChanged(azimuth);
            }
        });
    }

    /*
     * Animation
     */

    private void startPulse() {
        // The null check stops a second start from creating another animator while one is running.
        if (pulseAnimator == null && !isInEditMode()) {
            PropertyValuesHolder pulseX = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f);
            PropertyValuesHolder pulseY = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f);
            PropertyValuesHolder pulseAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
            // Each cycle grows the pulse from zero to full size while it fades from opaque to
            // transparent over 2000 ms, then restarts with no end.
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseView, pulseX, pulseY, pulseAlpha);
            pulseAnimator.setDuration(2000);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
            pulseAnimator.start();
        }
    }

    private void stopPulse() {
        if (pulseAnimator == null) {
            return;
        }
        // end() jumps to the final values, full size and transparent, and clearing the field lets
        // a later startPulse build a fresh animator.
        pulseAnimator.end();
        pulseAnimator = null;
    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks the ContextWrapper chain to the first Activity; returns null when the context
        // wraps none, as with an application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    void pause() {
        stopPulse();
    }

    void resume() {
        startPulse();
    }

    void setMapRotationListener() {
        orientationListener = new MapRotationListener();
    }

    void setAccuracyRotationListener() {
        orientationListener = new AccuracyRotationListener();
    }

    /**
     * Pushes the stored heading at once, so the listener applies it before the first new reading
     * arrives.
     */
    void startHeading() {
        if (headingEnabled) {
            headingSensor.start();
            orientationListener.onHeadingChanged(heading);
        }
    }

    /**
     * Stops the sensor whether or not heading is enabled; the arc is hidden only once the accuracy
     * view has been found.
     */
    void stopHeading() {
        headingSensor.stop();
        if (accuracyView != null) {
            accuracyView.hideArc();
        }
    }

    /**
     * Requires setMapView to have found the accuracy view first, as do setOrientationAngle,
     * onPositionChanged, updateZoom and both orientation listeners.
     */
    void setAccuracy(float accuracy) {
        accuracyView.setAccuracy(accuracy);
    }

    public void setHeadingEnabled(boolean enabled) {
        headingEnabled = enabled;
        if (!enabled) {
            stopHeading();
        } else {
            startHeading();
        }
    }

    public void setLocationPointer(int res) {
        locationPointer.setImageResource(res);
    }

    @Override
    void setMap(FenrelioMap map) {
        super.setMap(map);
        this.map = map;
    }

    @Override
    public void setMapView(MapView mapView) {
        super.setMapView(mapView);
        if (mapView != null) {
            // Looked up by id inside the map view, so the field becomes null if that layout lacks
            // the view; a null mapView leaves the earlier value in place.
            accuracyView = mapView.findViewById(R.id.fenrelio_map_user_location_accuracy_view);
        }
    }

    void setOrientationAngle(float angle) {
        accuracyView.setOrientation(angle);
    }

    public void setPulseColor(int color) {
        pulseView.setColorFilter(color);
    }

    public void setPulseImage(int res) {
        pulseView.setImageResource(res);
    }

    void setTimeout(boolean state) {
        // On timeout the accuracy radius drops to 0 and the marker becomes INVISIBLE rather than
        // GONE, so it keeps its layout space; setVisibility passes the same state to the accuracy
        // view.
        if (state) {
            if (accuracyView != null) {
                accuracyView.setAccuracy(0);
            }
            stopPulse();
            locationPointer.setImageResource(R.drawable.location_pointer);
            setVisibility(View.INVISIBLE);
        } else {
            startPulse();
            locationPointer.setImageResource(R.drawable.location_pointer);
            // Leaving timeout makes the marker VISIBLE only if it is not GONE, so an explicit GONE
            // from a caller is kept while INVISIBLE is undone.
            if (super.getVisibility() != View.GONE) {
                setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Overridden so the accuracy view shows and hides together with this marker once it has
        // been found.
        super.setVisibility(visibility);
        if (accuracyView != null) {
            accuracyView.setVisibility(visibility);
        }
    }

    public void setLocationPointer(Drawable d) {
        locationPointer.setImageDrawable(d);
    }

    public void setPulseImage(Drawable d) {
        pulseView.setImageDrawable(d);
    }

    void setPointerSize(int width, int height) {
        if (locationPointer == null) {
            return;
        }

        ViewGroup.LayoutParams params = locationPointer.getLayoutParams();
        // The existing params are reused and set again, so the new size takes effect on the next
        // layout pass.
        params.width = width;
        params.height = height;
        locationPointer.setLayoutParams(params);
    }

    private boolean isCurrentActivity(Activity activity) {
        Activity currentActivity = getActivity();
        return currentActivity != null && currentActivity.equals(activity);
    }

    private void registerLifecycleCallbacks(Application application) {
        if (application == null) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The pulse follows only the hosting activity's resume and pause; events from
                // other activities are ignored.
                if (isCurrentActivity(activity)) {
                    resume();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (isCurrentActivity(activity)) {
                    pause();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // When the hosting activity is destroyed, the callback unregisters itself from the
                // application; events for other activities leave it registered.
                if (isCurrentActivity(activity)) {
                    Context context = getContext();
                    Context ctx = context.getApplicationContext();
                    if (ctx instanceof Application) {
                        Application application = (Application) ctx;
                        application.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        });
    }

    @Override
    protected void onPositionChanged(PointF point, CameraPosition cameraPosition, float zoom) {
        accuracyView.setLocation(point, cameraPosition.tilt, zoom);
    }

    void updateZoom(float zoomLevel) {
        accuracyView.animateAccuracy(zoomLevel);
    }

    interface OrientationListener {
        void onHeadingChanged(float angle);
    }

    private class MapRotationListener implements OrientationListener {

        @Override
        public void onHeadingChanged(float angle) {
            // animationData is inherited, and the bearing is set only when it is non-null; map
            // must have been set through setMap. In this mode the accuracy orientation stays at 0,
            // since the heading turns the map itself.
            if (animationData != null) {
                map.setBearing(angle);
                accuracyView.animateOrientation(0);
            }
        }
    }

    private class AccuracyRotationListener implements OrientationListener {

        @Override
        public void onHeadingChanged(float angle) {
            // This mode leaves the map bearing alone and turns only the accuracy view to the
            // heading.
            accuracyView.animateOrientation(angle);
        }
    }
}
