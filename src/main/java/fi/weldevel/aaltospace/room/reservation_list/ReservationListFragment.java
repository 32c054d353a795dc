/*
 * Shows the reservations visible across the user's identities in a list, switching to an
 * empty-state text when there are none, and turns each row action into a dialog, an activity
 * launch or a local broadcast. Dependencies come from a Dagger subcomponent built in onCreate, and
 * createPresenter hands the injected presenter to the Mosby base class. Every onStart asks the
 * presenter to reload, and the presenter answers through setData and showContent, or through
 * withSuggestedIdentity when the user tries to cancel another identity's reservation. A single
 * dialog field holds the dialog most recently shown so onDestroy can dismiss it.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceFragment;
import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.Analytics;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.models.ReservationWithFacility;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;

import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * This fragment shows the visible reservations.
 */
public class ReservationListFragment
        extends MvpLceFragment<RecyclerView, List<ReservationWithFacility>, ReservationListView, ReservationListPresenter>
        implements ReservationListView, ReservationsAdapter.OnReservationItemClicked {

    /**
     * Created in onViewCreated; setData and onFavoriteChanged use it, so they must run only after
     * the view exists.
     */
    private ReservationsAdapter adapter;

    @BindView(R.id.reservation_list) RecyclerView list;
    @BindView(R.id.reservation_empty_view) TextView emptyView;
    /**
     * Shown together with the list when there are reservations and hidden when there are none, the
     * reverse of emptyView.
     */
    @BindView(R.id.nav_wrapper) View wrapper;
    @BindView(R.id.nav_toolbar) Toolbar toolbar;

    /**
     * Most recent dialog shown here. Confirmation dialogs reset it to null when dismissed; the
     * others stay referenced until replaced or until onDestroy dismisses them.
     */
    private AlertDialog dialog = null;

    @Inject ReservationListPresenter presenter;
    @Inject Picasso picasso;

    public ReservationListFragment() {
    }

    public static ReservationListFragment newInstance() {
        return new ReservationListFragment();
    }

    /**
     * Builds the fragment subcomponent from the application component with a new
     * ReservationListModule, then fills presenter and picasso.
     */
    private void injectDeps() {
        SpaceApplication.getAppComponent(requireContext())
                .plus(new ReservationListModule())
                .inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are filled before super.onCreate so the presenter is already set whenever the
        // base class asks createPresenter for it.
        injectDeps();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.from(getContext()).trackScreen(this);
    }

    @Override
    public void onDestroy() {
        // Closes a dialog still on screen so it does not outlive the fragment, and drops the
        // reference.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so the list is rebuilt each time the fragment becomes visible
        // again.
        presenter.getIdentitiesWithReservations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reservation_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ReservationsAdapter(this);
        list.setAdapter(adapter);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The host activity is assumed to be MainActivity; any other host makes this cast throw
        // ClassCastException.
        toolbar.setNavigationOnClickListener(((MainActivity) getActivity()).onNavigationBackClicked());
    }

    @Override
    public ReservationListPresenter createPresenter() {
        return presenter;
    }

    @Override
    public void setData(List<ReservationWithFacility> visibleReservations) {
        adapter.replace(visibleReservations);
        // An empty list hides the wrapper and shows only the empty-state text; one or more items
        // show the wrapper and hide that text.
        if (visibleReservations.size() > 0) {
            wrapper.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            wrapper.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getErrorMessage(Throwable e, boolean pullToRefresh) {
        return null;
    }

    @Override
    public void loadData(boolean pullToRefresh) {

    }

    @Override
    public void withSuggestedIdentity(Identity identity) {
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity to build the dialog on, so the prompt is skipped.
        if (activity == null) return;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.to_cancel_youll_need_to_switch_accounts))
                .setMessage(getString(R.string.to_cancel_switch_account_to, identity.getGroup()))
                .setPositiveButton(R.string.xswitch, (di, i) -> {
                    // Relaunches as the suggested identity only when hosted by MainActivity; the
                    // dialog is dismissed either way.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).relaunch(identity);
                    }
                    di.dismiss();
                })
                .setNegativeButton(R.string.Cancel, (di, i) -> di.dismiss())
                .show();
    }

    /**
     * Chooses a dialog by case: a reservation of another identity goes to the presenter instead; a
     * payable ongoing one gets an OK-only notice; a payable refundable one gets the refundable
     * confirmation; a payable non-refundable one gets the no-refund text with 24 passed as its
     * hours; any other gets the plain confirmation. Only the confirmation dialogs can trigger a
     * cancel.
     */
    @Override
    public void onCancelClicked(ReservationWithFacility reservation) {
        if (!reservation.isForActiveIdentity()) {
            presenter.onCancellingOtherIdentityReservation(reservation);
            return;
        }

        if (reservation.getReservation().isPayable()) {
            if (reservation.getReservation().isOngoing()) {
                //We cannot cancel this
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.cancel_reservation)
                        .setMessage(R.string.payable_reservation_cannot_cancel)
                        .setPositiveButton(R.string.ok, (di, i) -> di.dismiss())
                        .create();
            } else {
                if (reservation.getReservation().isRefundable()) {
                    dialog = renderConfirmationDialog(getString(R.string.payable_reservation_cancel_confirmation_message_refundable), reservation.getReservation());
                } else {
                    //Show the hours
                    dialog = renderConfirmationDialog(getString(R.string.payable_reservation_cancel_confirmation_message_no_refunds, 24), reservation.getReservation());
                }
            }
            // Shown once here for all three payable cases, since each branch above assigns dialog.
            dialog.show();
        } else {
            //Not payable, just show the ordinary dialog.
            dialog = renderConfirmationDialog(getString(R.string.reservation_cancel_confirmation_message), reservation.getReservation());
            dialog.show();
        }
    }

    private void cancelAndRemove(Reservation reservation) {
        // The presenter cancels and then reloads all reservations, so the row disappears when
        // setData delivers the new list, not through a local removal.
        presenter.cancelReservation(reservation);
    }

    private AlertDialog renderConfirmationDialog(String message, Reservation reservation) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cancel_reservation)
                .setMessage(message)
                .setOnDismissListener(di -> dialog = null)
                .setPositiveButton(R.string.cancel_reservation, (di, i) -> {
                    di.dismiss();
                    // The dialog closes before the cancel request starts; the reservation captured
                    // when the dialog was built is the one cancelled.
                    cancelAndRemove(reservation);
                })
                .setNegativeButton(R.string.back, (di, i) -> di.dismiss())
                .create();
    }

    @Override
    public void onAddToCalendarClicked(ReservationWithFacility reservation) {
        Calendar beginTime = Calendar.getInstance();
        // Start is converted through a Joda DateTime and end through getTime(); both become epoch
        // milliseconds, which the Calendar copies leave unchanged.
        beginTime.setTimeInMillis(new DateTime(reservation.getReservation().getStarts()).getMillis());
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(reservation.getReservation().getEnds().getTime());

        Facility facility = reservation.getFacility();
        // Opens the calendar's insert-event screen prefilled with the reservation times and a
        // title built from the facility name and space id.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, getContext().getString(R.string.calendar_event_title, facility.getName(), facility.getSpaceId()));
        startActivity(intent);
    }

    /**
     * Hands the facility and reservation id to MainActivity's presenter; like onViewCreated, this
     * assumes a MainActivity host.
     */
    @Override
    public void onItemClicked(Facility facility, int reservationId) {
        ((MainActivity) getActivity()).getPresenter().selectFacilityId(facility, reservationId);
    }

    @Override
    public void onMapClicked(Facility facility) {
        Context context = getContext();
        if (context != null) {
            // Sends the facility as a process-local broadcast with pop-fragment and start-routing
            // both false; receivers registered for open-map handle it, and nothing is sent while
            // the fragment is detached.
            Intent i = new Intent("open-map");
            i.putExtra("facility", facility);
            i.putExtra("pop-fragment", false);
            i.putExtra("start-routing", false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    @Override
    public void onMakeReservationClicked(Facility facility) {
        if (getActivity() != null) {
            // Nothing here reads the result for request code 133; the list is refreshed by onStart
            // when this fragment starts again.
            startActivityForResult(MakeReservationActivity.Companion.launchIntent(getActivity(), facility), 133);
        }
    }

    @Override
    public void onFavoriteChanged() {
        // Rebinds all rows without replacing the list.
        adapter.notifyDataSetChanged();
    }
}
