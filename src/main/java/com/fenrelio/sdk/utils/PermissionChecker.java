package com.fenrelio.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenrelio.sdk.utils.internal.PermissionUtils;

/**
 * Checks whether the app has the permissions it requires. Missing permissions are requested
 * through the {@link PermissionActivity}.
 *
 */
public class PermissionChecker {

    private static final String REQUEST_PERMISSIONS = "request_permissions";

    private PermissionChecker() {}

    /**
     * Checks the app's required permissions.
     *
     * @return false if the system permission dialog is already showing or if the
     * {@link PermissionActivity} was started to request missing permissions, true otherwise.
     */
    public static boolean check(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the system permission dialog is the top activity of one of this app's tasks, a
        // request is already showing. Returning false avoids stacking a second one.
        for (ActivityManager.AppTask appTask : manager.getAppTasks()) {
            // topActivity exists from API 23. Older devices skip this check.
            if (Build.VERSION.SDK_INT >= 23 && appTask.getTaskInfo().topActivity != null
                    && appTask.getTaskInfo().topActivity.getClassName().contains("GrantPermissionsActivity")) {
                return false;
            }
        }

        String[] missing = PermissionUtils.getMissingRequiredPermissions(context);
        if (missing.length > 0) {
            launchPermissionGrantActivity(context, missing);
            // false also means the answer will arrive later via the PermissionActivity broadcast.
            return false;
        }
        return true;
    }

    private static Intent createPermissionActivityIntent(Context context, String[] missingPermissions) {
        return new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRAS_MISSING_PERMISSIONS, missingPermissions)
                .setAction(REQUEST_PERMISSIONS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static void launchPermissionGrantActivity(Context context, String[] missingPermissions) {
        context.startActivity(createPermissionActivityIntent(context, missingPermissions));
    }
}
