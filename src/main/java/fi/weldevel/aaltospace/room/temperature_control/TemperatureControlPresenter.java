/*
 * Presents a room's temperature and ventilation settings: it pushes the facility's current
 * temperature and ventilation boost into the attached view, sends user changes to the service, and
 * puts the facility values back into the view when a request fails. Two local broadcast receivers,
 * registered in the constructor, refresh those values or switch the view to the rating bar. They
 * stay registered until destroy or a non-retained detach. Injection has to happen before
 * registration because the broadcast manager is an injected field.
 */
package fi.weldevel.aaltospace.room.temperature_control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.api.TemperaturePayload;
import fi.weldevel.aaltospace.db.RoomReservation;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.utils.RxUtils;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class TemperatureControlPresenter implements MvpPresenter<TemperatureControlView> {
    private final static String TAG = TemperatureControlPresenter.class.getName();

    private final Facility facility;
    private TemperatureControlView view;

    @Inject
    IRealService service;
    @Inject
    LocalBroadcastManager localBroadcastManager;
    @Inject
    SessionStore sessionStore;

    private final BroadcastReceiver airconConfirmationReceiver;
    private final BroadcastReceiver showRatingBarReceiver;

    public TemperatureControlPresenter(Context context, Facility facility) {
        this.facility = facility;

        // Must run before the registrations below, since localBroadcastManager stays null until
        // this injection fills it.
        SpaceApplication.getAppComponent(context).inject(this);

        // On an "aircon-confirmation" broadcast, re-reads the facility's values into the view; the
        // null check drops broadcasts that arrive while no view is attached.
        airconConfirmationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (view != null)
                    view.setValues(facility.getTemperature(), facility.getVentilationBoost());
            }
        };

        localBroadcastManager.registerReceiver(airconConfirmationReceiver,
                new IntentFilter("aircon-confirmation"));

        // On an "aircon-show-rating" broadcast, swaps the controls for the rating bar, with the
        // same null guard as above.
        showRatingBarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (view != null)
                    view.toggleRating(true);
            }
        };

        localBroadcastManager.registerReceiver(showRatingBarReceiver,
                new IntentFilter("aircon-show-rating"));
    }

    @Override
    public void attachView(TemperatureControlView view) {
        this.view = view;

        // Values are shown on every attach, before the reservation check, so the radios are filled
        // even when there is no reservation.
        view.setValues(facility.getTemperature(), facility.getVentilationBoost());

        final RoomReservation reservation = sessionStore.getOngoingNormalReservation(true);

        // With no ongoing normal reservation, toggleRating is never called and the widget keeps
        // its current rating visibility.
        if (reservation == null)
            return;

        // Whole minutes are truncated before comparing with the threshold of 10; e.g. 570000 ms
        // becomes 9 and shows the rating, 10 min 59 s becomes 10 and also shows it, 11 min does
        // not.
        boolean showRatingBar = sessionStore.hasOngoingReservation() &&
                TimeUnit.MILLISECONDS.toMinutes(reservation.getRemainingTime()) <= TemperatureControlWidget.SHOW_RATING_REMAINING_TIME;

        view.toggleRating(showRatingBar);
    }

    @Override
    public void detachView(boolean retainInstance) {
        // A retained presenter keeps its receivers so it can serve the view again when one
        // reattaches.
        if (!retainInstance)
            unregisterReceivers();
    }

    @Override
    public void detachView() {

    }

    @Override
    public void destroy() {
        // destroy unregisters in every case, covering the retained-instance path that detachView
        // skipped.
        unregisterReceivers();
    }

    private void unregisterReceivers() {
        localBroadcastManager.unregisterReceiver(airconConfirmationReceiver);
        localBroadcastManager.unregisterReceiver(showRatingBarReceiver);
    }

    void ratingChanged(float rating) {
        // The rating is only logged, and the int cast truncates it, e.g. 3.5 is logged as 3.
        Log.d(TAG, "ratingChanged: " + (int) rating);
    }

    void changeValues(int newTemperature, int newVentilationBoost) {
        // The request is keyed by building code and space id; success needs no handling because
        // the radios already show the user's choice.
        service.setTemperature(facility.getBuildingCode(), facility.getSpaceId(),
                new TemperaturePayload(newTemperature, newVentilationBoost))
                .compose(RxUtils.applySchedulers())
                .subscribe(RxUtils.noop(), throwable -> {
                    // On error the view reports the failure and is reset to the facility's stored
                    // values, undoing the user's selection in the radios.
                    view.onAdjustmentFailed();
                    view.setValues(facility.getTemperature(), facility.getVentilationBoost());
                });
    }
}
