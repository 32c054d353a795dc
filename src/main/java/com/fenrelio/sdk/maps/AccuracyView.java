/*
 * Draws an accuracy circle around a screen point, and optionally a gradient wedge showing
 * orientation. setLocation supplies the center, the bearing and the divisor. setAccuracy and
 * animateAccuracy supply the accuracy, and setOrientation and animateOrientation supply the wedge
 * angle. Each setter posts an invalidate, and onDraw rebuilds a camera-rotated matrix anchored at
 * the center before drawing. The animators drive the "accuracy" and "orientation" properties,
 * which ObjectAnimator resolves to setAccuracy and setOrientation by name, so renaming those
 * setters stops the animations.
 */
package com.fenrelio.sdk.maps;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.fenrelio.sdk.R;

/**
 * Draws a horizontal-accuracy circle and, optionally, an orientation arc around a screen point.
 * Nothing is drawn until setLocation supplies a center.
 */
public final class AccuracyView extends View {

    /**
     * Placeholder only; init replaces it with the orientation dimension plus one third.
     */
    private int size = 300;
    private RectF arcBounds = new RectF();
    private PointF center;

    private Paint circlePaint;
    private Paint gradientPaint = new Paint();
    private float accuracy;
    private double bearing;
    private Camera camera;
    private Matrix matrix;
    private float maxAccuracy;
    private int arcSweep = 30;
    private float orientation = 0;
    /**
     * showArc turns on with setOrientation unless arcHidden is set; hideArc sets arcHidden, and
     * only animateOrientation clears it again.
     */
    private boolean showArc = false;
    private boolean arcHidden = false;

    public void hideArc() {
        showArc = false;
        arcHidden = true;
        postInvalidate();
    }

    public AccuracyView(final Context context) {
        super(context);
        init();
    }

    private void init() {
        // Example: a 90 px dimension becomes 90 + 30 = 120 px, so the gradient radius below is 120
        // / 3 = 40 px.
        size = getResources().getDimensionPixelSize(R.dimen.orientation_size);
        size += size / 3;
        int color = ContextCompat.getColor(getContext(), R.color.accuracy_view);
        // Same color at alpha 127 of 255, used as the gradient's inner color.
        int smallerAlpha = Color.argb(127, Color.red(color), Color.green(color), Color.blue(color));
        gradientPaint.setColor(color);
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStyle(Paint.Style.FILL);
        // The gradient is centered at the origin because onDraw translates the canvas to the
        // center first. It fades to fully transparent at size / 3, and CLAMP keeps it transparent
        // beyond that, so the wedge only shows inside that radius.
        gradientPaint.setShader(new RadialGradient(0, 0, size / 3, smallerAlpha, 0, Shader.TileMode.CLAMP));
        circlePaint = new Paint();
        // setColor keeps the paint's current alpha, so the resource alpha must be applied
        // afterwards by setAlpha.
        setColor(color);
        setAlpha(getResources().getInteger(R.integer.accuracy_view_alpha));
        matrix = new Matrix();
        camera = new Camera();
        camera.setLocation(0, 0, -1000);
        // In the layout editor the view keeps its default enabled state and layout params.
        if (isInEditMode()) return;
        setEnabled(false);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setAlpha(final int alpha) {
        circlePaint.setAlpha(alpha);
    }

    private void setColor(final int color) {
        // Paint.setColor also overwrites alpha with the color's own alpha, so the alpha is saved
        // and restored.
        int alpha = circlePaint.getAlpha();
        circlePaint.setColor(color);
        circlePaint.setAlpha(alpha);
    }

    /**
     * Returns horizontal accuracy of the circle
     *
     * @return Horizontal accuracy
     */
    public float getAccuracy() {
        return accuracy;
    }

    /**
     * This method is called to render the view
     *
     * @param canvas Use this canvas for all your drawing needs
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Until setLocation has run, center is null and nothing is drawn.
        if (center == null) {
            return;
        }
        // Example: an accuracy of 20 with maxAccuracy 0.5 gives a 40 px radius.
        float radius = accuracy / maxAccuracy;
        matrix.reset();

        // The camera tilts the drawing about its X axis by the bearing, and postTranslate then
        // moves the pivot to the center. save and restore leave the camera unchanged for the next
        // frame.
        camera.save();
        camera.rotate((float) bearing, 0, 0);
        camera.getMatrix(matrix);
        matrix.postTranslate(center.x, center.y);
        canvas.concat(matrix);
        camera.restore();

        if (showArc) {
            // Example with size 120: top is -60 and left is -70, giving bounds (-70, -60, 50, 60).
            // The oval is shifted back by size / 12 from the center.
            final int top = -size / 2;
            final int left = top - size / 12;
            arcBounds.set(left, top, left + size, top + size);
            canvas.save();
            // Subtracting 90 makes an orientation of 0 point up the screen. Save and restore keep
            // this rotation off the circle drawn afterwards.
            canvas.rotate(orientation - 90);
            // The sweep is centered on angle 0, so a sweep of 30 spans -15 to 15 degrees.
            // useCenter true fills a wedge rather than a band.
            canvas.drawArc(arcBounds, -arcSweep / 2, arcSweep, true, gradientPaint);
            canvas.restore();
        }
        canvas.drawCircle(0, 0, radius, circlePaint);
    }

    /**
     * Set accuracy circle's accuracy value and redraw
     *
     * @param accuracyInPx Horizontal accuracy as pixels
     */
    @SuppressWarnings("WeakerAccess")
    public void setAccuracy(final float accuracyInPx) {
        this.accuracy = accuracyInPx;
        postInvalidate();
    }

    public void setOrientation(final float orientation) {
        this.orientation = orientation;
        if (!arcHidden) {
            showArc = true;
        }
        postInvalidate();
    }

    /**
     * If the arc is not yet showing, the orientation jumps and the arc appears. Otherwise the
     * value animates from the current orientation over 500 ms.
     */
    public void animateOrientation(final float orientation) {
        arcHidden = false;
        if (!showArc) {
            setOrientation(orientation);
        } else {
            PropertyValuesHolder orientationHolder = PropertyValuesHolder.ofFloat("orientation", this.orientation, orientation);
            ObjectAnimator updateOrientation = ObjectAnimator.ofPropertyValuesHolder(this, orientationHolder);
            updateOrientation.setDuration(500);
            updateOrientation.setInterpolator(new AccelerateDecelerateInterpolator());
            updateOrientation.start();
        }
    }

    public AccuracyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Update accuracy circle's position, bearing and the attached map's metrics
     *
     * @param center      Accuracy circle's center coordinates on screen
     * @param bearing     Compass's bearing as degrees
     * @param maxAccuracy Divisor applied to the accuracy value to get the drawn radius
     */
    protected void setLocation(final PointF center,
                                final double bearing,
                                final float maxAccuracy) {
        this.bearing = bearing;
        this.center = center;
        this.maxAccuracy = maxAccuracy;
        postInvalidate();
    }

    /**
     * Animate accuracy update
     * @param accuracyInPx Animate accuracy in pixels
     */
    void animateAccuracy(float accuracyInPx) {
        // Animates from the current accuracy to the target over 1000 ms. Each frame goes through
        // setAccuracy, which posts an invalidate.
        PropertyValuesHolder accuracyHolder = PropertyValuesHolder.ofFloat("accuracy", accuracy, accuracyInPx);
        ObjectAnimator updateAccuracy = ObjectAnimator.ofPropertyValuesHolder(this, accuracyHolder);
        updateAccuracy.setDuration(1000);
        updateAccuracy.setInterpolator(new AccelerateDecelerateInterpolator());
        updateAccuracy.start();
    }

    public AccuracyView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AccuracyView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
}
