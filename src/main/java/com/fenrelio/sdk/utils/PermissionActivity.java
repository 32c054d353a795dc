/*
 * Runs the system permission request for the list passed in its intent, reports the outcome as an
 * in-process broadcast, then finishes. onCreate asks for the permissions once.
 * onRequestPermissionsResult splits the answers into granted and denied sets and sends both under
 * BROADCAST_PERMISSIONS_RESULT.
 */
package com.fenrelio.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This activity is launched from the {@link PermissionChecker} if some of the app's required
 * permissions are not granted.
 *
 */
public class PermissionActivity extends Activity {

    /**
     * The granted and denied extras carry strings built by Arrays.toString, such as
     * "[android.permission.CAMERA]", rather than string arrays.
     */
    public static final String EXTRAS_GRANTED_PERMISSIONS = "com.fenrelio.sdk.EXTRAS_GRANTED_PERMISSIONS";
    public static final String EXTRAS_DENIED_PERMISSIONS = "com.fenrelio.sdk.EXTRAS_DENIED_PERMISSIONS";
    public static final String EXTRAS_MISSING_PERMISSIONS = "com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS";
    public static final String BROADCAST_PERMISSIONS_RESULT = "com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT";

    private static final int REQUEST_CODE_PERMISSIONS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on first creation, so a recreated activity, for example
        // after rotation, does not issue a second request while the first is still pending.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this,
                    getIntent().getStringArrayExtra(EXTRAS_MISSING_PERMISSIONS), REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Set<String> accepted = new HashSet<>();
        Set<String> denied = new HashSet<>();

        // permissions and grantResults are paired by index. An interrupted request delivers empty
        // arrays, which still broadcasts "[]" for both lists.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                accepted.add(permissions[i]);
            }
            else {
                denied.add(permissions[i]);
            }
        }

        Intent intent = new Intent(BROADCAST_PERMISSIONS_RESULT);
        intent.putExtra(EXTRAS_GRANTED_PERMISSIONS, Arrays.toString(accepted.toArray()));
        intent.putExtra(EXTRAS_DENIED_PERMISSIONS, Arrays.toString(denied.toArray()));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        finish();
    }
}
