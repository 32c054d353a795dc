/*
 * Handles a broadcast that cancels the ongoing normal reservation. It dismisses the notification
 * with a fixed id and asks the server to cancel the reservation held in the session store. Only
 * after the server call succeeds is the reservation removed from the data store. Intents without
 * the RESERVATION_INTENT extra are ignored before any injection takes place.
 */
package fi.weldevel.aaltospace.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.db.RoomReservation;
import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Inject;

public class CancelReservationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = CancelReservationBroadcastReceiver.class.getName();

    @Inject
    IRealService service;

    @Inject
    DataStore dataStore;

    @Inject
    SessionStore sessionStore;

    @Inject
    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && intent.hasExtra("RESERVATION_INTENT")) {
            // Injection happens only on this path, so the injected fields stay null while ignored
            // intents are received.
            SpaceApplication.getAppComponent(context).inject(this);
            notificationManager.cancel(112121); // Cancel the active notification

            // Cancel the reservation
            final RoomReservation ongoingNormalReservation = sessionStore.getOngoingNormalReservation(false);
            // With no ongoing reservation, only the notification is removed; on a server error,
            // the reservation stays in the data store and the error is logged.
            if (ongoingNormalReservation != null){
                service.cancelReservation(ongoingNormalReservation.getReservationId())
                        .compose(RxUtils.applySchedulers())
                        .subscribe(
                            (result) -> {
                                dataStore.removeReservation(ongoingNormalReservation.getReservationId());
                            }, e -> {
                                ErrorLogger.log(TAG, "Error while canceling reservation", e);
                            });
            }
        }
    }

}
