/*
 * Extends a reservation by 30 minutes when a broadcast carries it under RESERVATION_INTENT. The
 * reservation returned by the server is added to the data store and a toast confirms the
 * extension, while a failure shows an error toast. Any unfinished earlier request held by this
 * receiver instance is unsubscribed first.
 */
package fi.weldevel.aaltospace.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.api.ExtendReservationPayload;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Reservation;

import javax.inject.Inject;

import rx.Subscription;

public class ExtendReservationBroadcastReceiver extends BroadcastReceiver {

    private Subscription subscription;
    public static final int EXTEND_TIME_MINUTES = 30;

    @Inject
    IRealService service;

    @Inject
    DataStore dataStore;

    @Override
    public void onReceive(final Context context, Intent intent) {
        SpaceApplication.getAppComponent(context).inject(this);

        // Stop if the Reservation is missing from the Intent
        Reservation reservation = intent.getExtras().getParcelable("RESERVATION_INTENT");
        if (reservation == null) {
            return;
        }

        disposeSubscription();

        FirebaseAuth.getInstance().getCurrentUser();

        subscription = service.extendReservation(reservation.getId(), new ExtendReservationPayload(EXTEND_TIME_MINUTES)).compose(RxUtils.applySchedulers())
        .subscribe(
            (newReservation) -> {
                dataStore.addReservation(newReservation);
                // EXTEND_TIME_MINUTES is both the requested extension and the number shown in the
                // toast, so changing it keeps the two in step.
                Toast.makeText(context, context.getString(R.string.reservation_extended_for, EXTEND_TIME_MINUTES), Toast.LENGTH_LONG).show();
            }, e -> {
                Toast.makeText(context, context.getString(R.string.failed_to_extend_reservation), Toast.LENGTH_LONG).show();
            });
    }

    private void disposeSubscription() {
        if (subscription != null && subscription.isUnsubscribed() == false) {
            subscription.unsubscribe();
            subscription = null;
        }
    }
}
