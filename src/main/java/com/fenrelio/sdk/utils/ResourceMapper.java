/*
 * Maps names found in data to Android resource ids by building resource names with the sp prefix
 * and looking them up at runtime in the app package.
 */
package com.fenrelio.sdk.utils;

import android.content.Context;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.utils.internal.Monitor;

public final class ResourceMapper {

    private ResourceMapper() {}

    /**
     * "cafe" looks up the drawable ic_sp_cafe. A null or empty name, an id of 0 or a lookup error
     * all give the default marker.
     */
    public static int getIconRes(Context context, String iconName) {
        if (iconName != null && !iconName.isEmpty()) {
            try {
                int iconRes = context.getResources().getIdentifier(
                        "ic_sp_" + iconName, "drawable", context.getPackageName());
                if (iconRes != 0) {
                    return iconRes;
                }
            } catch(Exception exc) {
                Monitor.e(exc);
            }
        }
        return R.drawable.ic_sp_category_marker;
    }

    public static String getString(Context context, String stringId) {
        int res = getStringRes(context, stringId);
        if (res != 0) {
            return context.getString(res);
        }
        // With no matching resource, the key itself is returned as display text.
        return stringId;
    }

    public static int getStringRes(Context context, String stringId) {
        if (stringId != null && !stringId.isEmpty()) {
            try {
                // The prefix is added only once, so "stairs" and "sp_stairs" both query sp_stairs;
                // a result of 0 means not found.
                String query = stringId.startsWith("sp_") ? stringId : ("sp_" + stringId);

                int strRes = context.getResources().getIdentifier(
                        query, "string", context.getPackageName());
                if (strRes != 0) {
                    return strRes;
                }
            }
            catch(Exception exc) {
                Monitor.e(exc);
            }
        }
        return 0;
    }
}
