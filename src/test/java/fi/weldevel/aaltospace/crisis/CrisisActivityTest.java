package fi.weldevel.aaltospace.crisis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.services.AaltoFcmMessagingService;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CrisisActivityTest {

    /** The crisis push's notification opens the crisis screen; its link button opens the link. */
    @Test
    public void crisisPushOpensCrisisScreenWithLink() {
        Activity crisis = openFromCrisisPush("Fire alarm", "Leave the building now.", "http://127.0.0.1:18080/pages/terms");

        assertEquals("Fire alarm", ((TextView) crisis.findViewById(R.id.crisis_title)).getText().toString());
        assertEquals("Leave the building now.", ((TextView) crisis.findViewById(R.id.crisis_message)).getText().toString());
        assertEquals(View.GONE, crisis.findViewById(R.id.acknowledge_button).getVisibility());
        crisis.findViewById(R.id.crisis_link_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(crisis).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/pages/terms", browser.getDataString());
    }

    @Test
    public void crisisWithoutLinkIsAcknowledged() {
        Activity crisis = openFromCrisisPush("Drill", "This is a drill.", "");

        assertEquals(View.GONE, crisis.findViewById(R.id.crisis_link_button).getVisibility());
        crisis.findViewById(R.id.acknowledge_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(crisis.isFinishing());
    }

    private static Activity openFromCrisisPush(String title, String message, String link) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", message);
        data.putString("link", link);
        Robolectric.buildService(AaltoFcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(AaltoFcmMessagingService.CRISIS_CHANNEL_ID, notification.getChannelId());
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Activity activity = Robolectric.buildActivity(CrisisActivity.class, tapped).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
