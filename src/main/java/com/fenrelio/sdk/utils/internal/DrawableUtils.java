/*
 * Builds a tinted Drawable through a fluent chain and offers static helpers for resource
 * drawables, bitmaps and colors. The chain must run in order: withContext, then withColor and
 * withDrawable in any order, then tint, then get or one of the applyTo methods. Only tint fills
 * the tinted result that get and every applyTo read, so calling them earlier throws. The static
 * helpers share no state with the chain: they load drawables from Resources, tint them with a
 * color filter, draw any Drawable into a Bitmap and blend two ARGB colors channel by channel.
 */
package com.fenrelio.sdk.utils.internal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Helper class for working with Drawables.
 */
public final class DrawableUtils {

    private Context context;
    private Drawable drawable;
    /**
     * Set only by tint(); until then get() and each applyTo method throw NullPointerException.
     */
    private Drawable wrappedDrawable;
    /**
     * Holds the resolved ARGB value and stays 0 until withColor runs; tint() reads 0 as unset, so
     * a color resource that resolves to fully transparent 0x00000000 is rejected as well.
     */
    private int color;

    public DrawableUtils(Context context) { this.context = context; }

    public static DrawableUtils withContext(Context context) {
        return new DrawableUtils(context);
    }

    public DrawableUtils withColor(int color) {
        // The argument is a color resource id, not an ARGB value; it is looked up through the
        // context, so a raw value like 0xFFFF0000 is treated as an id.
        this.color = ContextCompat.getColor(context, color);
        return this;
    }

    public DrawableUtils withDrawable(int drawable) {
        this.drawable = ContextCompat.getDrawable(context, drawable);
        return this;
    }

    public DrawableUtils withDrawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public DrawableUtils tint() {
        if (drawable == null)
            throw new NullPointerException("Invalid Drawable");
        if (color == 0)
            throw new IllegalStateException("Invalid Color");
        // mutate() gives this drawable its own state, so tinting it does not also recolor other
        // drawables loaded from the same resource.
        wrappedDrawable = drawable.mutate();
        // Wrapping lets the DrawableCompat tint calls below work on platforms without native
        // drawable tinting.
        wrappedDrawable = DrawableCompat.wrap(wrappedDrawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
        return this;
    }

    public Drawable get() {
        if (wrappedDrawable == null)
            throw new NullPointerException("Invalid Drawable");
        return wrappedDrawable;
    }

    public void applyTo(ImageView imageView) {
        if (wrappedDrawable == null)
            throw new NullPointerException("Invalid Drawable");
        imageView.setImageDrawable(wrappedDrawable);
    }

    public void applyTo(MenuItem menuItem) {
        if (wrappedDrawable == null)
            throw new NullPointerException("Invalid Drawable");
        menuItem.setIcon(wrappedDrawable);
    }

    public void applyTo(ImageButton imageButton) {
        if (wrappedDrawable == null)
            throw new NullPointerException("Invalid Drawable");
        imageButton.setImageDrawable(wrappedDrawable);
    }

    public void applyTo(Button button) {
        if (wrappedDrawable == null)
            throw new NullPointerException("Invalid Drawable");
        // Replaces the button's whole background with the tinted drawable.
        button.setBackground(wrappedDrawable);
    }

    public void applyToBackground(View view) {
        if (wrappedDrawable == null)
            throw new NullPointerException("Invalid Drawable");
        view.setBackgroundDrawable(wrappedDrawable);
    }

    public static Drawable getDrawable(Resources resources, @DrawableRes int resId) {
        return resources.getDrawable(resId);
    }

    public static Drawable getTintedDrawable(Resources resources, @DrawableRes int resId, @ColorRes int colorId) {
        Drawable drawable = resources.getDrawable(resId);
        // Tints with a color filter instead of the tint API; the color resource is resolved
        // without a theme.
        drawable.setColorFilter(resources.getColor(colorId), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap-backed drawable returns its own Bitmap as is, so the result has the bitmap's
        // size, not the drawable's bounds.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables with no intrinsic size, such as a ColorDrawable that reports -1, are drawn
        // into a 1x1 bitmap.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds are set to the canvas size so the drawable fills the bitmap; this also
        // changes the bounds on the passed drawable.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap toBitmap(Resources resources, @DrawableRes int resId) {
        return drawableToBitmap(resources.getDrawable(resId));
    }

    public static Bitmap toBitmap(Resources resources, @DrawableRes int resId, @ColorRes int colorId) {
        return drawableToBitmap(getTintedDrawable(resources, resId, colorId));
    }

    /**
     * Interpolates between two colors. The first color is the start color (start) and the second is the end color (end)
     * @param progress
     * @param startColor
     * @param endColor
     * @return a result color
     */
    public static int interpolateColor(float progress, int startColor, int endColor) {
        // Extracting the start color channels
        final int startA = (startColor >> 24) & 0xFF;
        // Arithmetic right shift copies the sign bit for colors with high alpha, so & 0xFF keeps
        // only the eight channel bits.
        final int startR = (startColor >> 16) & 0xFF;
        final int startG = (startColor >> 8) & 0xFF;
        final int startB = startColor & 0xFF;
        // Each channel moves from start toward end by progress, truncated toward zero; at 0.5 from
        // 0xFF000000 to 0xFFFFFFFF, red is 0 + (int)(255 * 0.5) = 127, giving 0xFF7F7F7F. Progress
        // 0 returns the start color and 1 the end color.
        final int a = startA + (int) ((((endColor >> 24) & 0xFF) - startA) * progress);
        final int r = startR + (int) ((((endColor >> 16) & 0xFF) - startR) * progress);
        final int g = startG + (int) ((((endColor >> 8) & 0xFF) - startG) * progress);
        final int b = startB + (int) (progress * ((endColor & 0xFF) - startB));
        // Set the interpolated color
        return ((a << 24) | (r << 16) | (g << 8) | b);
    }
}
