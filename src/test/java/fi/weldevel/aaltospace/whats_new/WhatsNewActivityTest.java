package fi.weldevel.aaltospace.whats_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.viewpager.widget.ViewPager;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

    /** The first sign-in shows the five-page tour; location is asked on page one; then identity selection and main. */
    @Test
    public void onboarding() {
        AppTestSupport.servers();
        ActivityController<LoginActivity> login = AppTestSupport.startApp();
        Intent tour = AppTestSupport.phoneSignIn(login, "+358401110001");
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class, tour).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);

        activity.findViewById(R.id.button_next).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        for (int page = 1; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            activity.findViewById(R.id.button_next).performClick();
            AppTestSupport.idle();
        }
        MainActivity main = AppTestSupport.startMain(
                AppTestSupport.chooseIdentity(shadowOf(activity).getNextStartedActivity(), "Student"));

        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(AppTestSupport.session(main).hasSeenOnboarding());
        assertEquals("student-sanna", AppTestSupport.session(main).getIdentityId());
    }
}
