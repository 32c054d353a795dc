package com.fenrelio.sdk.maps.defaults;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Material's bottom sheet behavior with the half expanded state placed at an anchor height in
 * pixels instead of a ratio of the parent's height.
 */
public class BottomSheetBehavior<V extends View> extends com.google.android.material.bottomsheet.BottomSheetBehavior<V> {

    private int anchorHeight = 0;

    public BottomSheetBehavior() {
    }

    public BottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        return (BottomSheetBehavior<V>) com.google.android.material.bottomsheet.BottomSheetBehavior.from(view);
    }

    public void setAnchorHeight(int anchorHeight) {
        this.anchorHeight = anchorHeight;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // The ratio needs the parent's height, which is known only at layout.
        if (anchorHeight > 0 && anchorHeight < parent.getHeight()) {
            setHalfExpandedRatio((float) anchorHeight / parent.getHeight());
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
