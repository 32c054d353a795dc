/*
 * Builds the navigation error view, wiring the supplied listener to its close button and, below
 * Android M, setting a tinted error icon on the message text in code.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.utils.internal.DrawableUtils;

final class NavigationErrorViews {
    static View create(final Context context, View.OnClickListener listener) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.sp_bottomsheet_navigation_error, null);
        view.findViewById(R.id.sp_bottomsheet_routing_failed_close_button).setOnClickListener(listener);

        // Only on API levels below 23 is the icon applied here, as a top compound drawable using
        // the relative variant.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final TextView textView = view.findViewById(R.id.sp_bottomsheet_routing_failed_text);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, DrawableUtils.getTintedDrawable(context.getResources(), R.drawable.ic_error, R.color.error_button), null, null);
        }

        return view;
    }
}
