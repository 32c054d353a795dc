package com.fenrelio.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Background mode runs positioning in a foreground service whose notification follows the
 * locations it gets, until its Stop action ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundModeServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
    }

    private static CharSequence text(Notification notification, String key) {
        return notification.extras.getCharSequence(key);
    }

    @Test
    public void runsInTheForegroundWithLocationsUntilStopped() throws Exception {
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).testBackgroundService(true).build());
        FakeLocationProvider provider = new FakeLocationProvider();
        LocationServices.setLocationProvider(app, provider);
        shadowOf(Looper.getMainLooper()).idle();

        LocationServices.enableBackgroundMode(app, true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundModeService.REQUEST_START, start.getAction());
        ServiceController<BackgroundModeService> service = Robolectric.buildService(BackgroundModeService.class, start)
                .create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Last: NaN", text(ongoing, Notification.EXTRA_TITLE).toString());

        provider.setLocation(LocationFactory.create("test", 60.1866, 24.8275, "R001", 0));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification heartbeat = shadowOf(manager).getNotification(10001);
        assertEquals("b=0, s=1, r=100.0%", text(heartbeat, Notification.EXTRA_TEXT).toString());

        // The notification's Stop action stops the service for good.
        PendingIntent stop = heartbeat.actions[0].actionIntent;
        stop.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopRequest = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundModeService.REQUEST_STOP, stopRequest.getAction());
        service.withIntent(stopRequest).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void outsideTestModeTheNotificationKeepsItsTextAndDisablingStops() {
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
        FakeLocationProvider provider = new FakeLocationProvider();
        LocationServices.setLocationProvider(app, provider);
        shadowOf(Looper.getMainLooper()).idle();
        LocationServices.enableBackgroundMode(app, true);
        ServiceController<BackgroundModeService> service = Robolectric.buildService(BackgroundModeService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        provider.setLocation(LocationFactory.create("test", 60.1866, 24.8275, "R001", 0));
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(com.fenrelio.sdk.R.string.sp_notification_content_title), text(ongoing, Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(com.fenrelio.sdk.R.string.sp_notification_content_text), text(ongoing, Notification.EXTRA_TEXT).toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No heartbeat replaced it.
        assertEquals(text(ongoing, Notification.EXTRA_TEXT), text(shadowOf(manager).getNotification(10001), Notification.EXTRA_TEXT));

        LocationServices.enableBackgroundMode(app, false);
        Intent stopRequest = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundModeService.REQUEST_STOP, stopRequest.getAction());
        service.withIntent(stopRequest).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
