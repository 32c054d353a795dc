/*
 * Shows one room's details as a Mosby load-content-error fragment. On create it injects a per-room
 * presenter through a subcomponent built from its arguments, and on every start it asks that
 * presenter to fetch the room. The presenter calls back through the RoomView methods to fill in
 * the image, rating, features, favorite state, reservation controls and calendar, and to report
 * errors, which are routed to dialogs or snackbars by exception type. An observed availability
 * value drives the pills and the free-seat count. User actions such as rating, favoriting, opening
 * the map or booking go back to the presenter.
 */
package fi.weldevel.aaltospace.room;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceFragment;
import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.Analytics;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.find_space.SearchQuery;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.FacilityFeature;
import fi.weldevel.aaltospace.models.IdentityWithDetails;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.models.ServiceLevelSpec;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarPresenter;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarWidget;
import fi.weldevel.aaltospace.room.temperature_control.TemperatureControlWidget;
import fi.weldevel.aaltospace.utils.AirconRequestFailedException;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.FailedToLoadFacilityError;
import fi.weldevel.aaltospace.utils.ReservationFailedException;
import fi.weldevel.aaltospace.utils.SnackbarHelper;
import fi.weldevel.aaltospace.utils.UIUtils;
import fi.weldevel.aaltospace.views.Pill;

import io.intercom.android.sdk.Intercom;

import java.util.List;

import javax.inject.Inject;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.joda.time.DateTime;

/**
 * Fragment that displays the detailed view for a single Room.
 * To construct an instance of this class use @{@link #newInstance(BaseFacility,boolean)}
 */

public class RoomFragment extends MvpLceFragment<SwipeRefreshLayout, Facility, RoomView, RoomPresenter> implements RoomView, TemperatureControlWidget.TemperatureAdjustmentCallback {

    /**
     * Argument bundle keys; each factory sets only some of them, so onCreate falls back to
     * defaults for the rest.
     */
    private final static String SELECTED_FACILITY = "SELECTED_FACILITY";
    private final static String CLOSE_ON_NAVIGATION = "CLOSE_ON_NAVIGATION";
    private final static String SEARCH_QUERY = "SEARCH_QUERY";
    private final static String RESERVATION_ID = "RESERVATION_ID";


    /**
     * Tag passed to ErrorLogger when loading fails.
     */
    private static final String TAG = RoomFragment.class.getCanonicalName();

    /** Home room image */
    @BindView(R.id.roomImage) ImageView image;

    /** Room name and id */
    @BindView(R.id.roomName) TextView facilityName;
    @BindView(R.id.facility_id) TextView facilityId;

    /** Additional info on the room */
    @BindView(R.id.additional_information) TextView additionalInfo;

    /** Rating */
    @BindView(R.id.avg_rating) MaterialRatingBar averageRatingBar;
    @BindView(R.id.rating_bar) MaterialRatingBar ratingBar;
    @BindView(R.id.rating_text) TextView ratingText;

    /** Favorite */
    @BindView(R.id.favorite) AppCompatImageButton favoriteButton;

    /** Features */
    @BindView(R.id.screenIndicator) TextView screenIndicator;
    @BindView(R.id.speakersIndicator) TextView speakersIndicator;
    @BindView(R.id.boardIndicator) TextView boardIndicator;

    /** UI */
    @BindView(R.id.room_fragment_base) LinearLayout fragmentBase;

    /** Reservation UI */
    @BindView(R.id.reservation_calendar) ReservationCalendarWidget reservationCalendarWidget;
    @BindView(R.id.calendar_title) TextView calendarTitle;
    @BindView(R.id.make_future_reservation_button) AppCompatButton reservationButtonFuture;
    @BindView(R.id.capacity) TextView capacity;
    @BindView(R.id.capacity_wrapper) View capacityWrapper;
    @BindView(R.id.reservation_ui_wrapper) View reservationUIWrapper;
    @BindView(R.id.spaceCannotBeReserved) TextView spaceCannotBeReservedMessage;
    @BindView(R.id.free_seats_wrapper) LinearLayout freeSeatsWrapper;
    @BindView(R.id.free_seats) TextView freeSeats;

    @BindView(R.id.availabilityPill) Pill pill;
    @BindView(R.id.timePill) Pill timePill;

    /**
     * Set by injectDeps and handed to Mosby through createPresenter, so the presenter built by the
     * RoomModule graph is the one the base class drives.
     */
    @Inject RoomPresenter presenter;
    @Inject Picasso picasso;


    /**
     * Null whenever no temperature widget is attached to fragmentBase;
     * renderTemperatureControlWidget relies on this to add at most one.
     */
    private TemperatureControlWidget temperatureControlWidget;


    /**
     * Variant that also stores a reservation id; the search query is left out, so onCreate reads
     * it as null.
     */
    public static RoomFragment newInstance(final BaseFacility selectedRoom, final boolean shouldCloseOnNavigation, final int currentReservationId) {
        final Bundle args = new Bundle();
        args.putParcelable(SELECTED_FACILITY, selectedRoom);
        args.putBoolean(CLOSE_ON_NAVIGATION, shouldCloseOnNavigation);
        args.putInt(RESERVATION_ID, currentReservationId);

        final RoomFragment roomFragment = new RoomFragment();
        roomFragment.setArguments(args);
        return roomFragment;
    }

    /**
     * Without a search query, booking later falls back to the current time and a duration of 60.
     */
    public static RoomFragment newInstance(final BaseFacility selectedRoom,
                                           final boolean shouldCloseOnNavigation) {
        final Bundle args = new Bundle();
        args.putParcelable(SELECTED_FACILITY, selectedRoom);
        args.putBoolean(CLOSE_ON_NAVIGATION, shouldCloseOnNavigation);

        final RoomFragment roomFragment = new RoomFragment();
        roomFragment.setArguments(args);
        return roomFragment;
    }

    /**
     * CLOSE_ON_NAVIGATION is not set here, so onCreate reads its default of false.
     */
    public static RoomFragment newInstance(final BaseFacility selectedRoom,
                                           final SearchQuery searchQuery) {
        final Bundle args = new Bundle();
        args.putParcelable(SELECTED_FACILITY, selectedRoom);
        args.putParcelable(SEARCH_QUERY, searchQuery);

        final RoomFragment roomFragment = new RoomFragment();
        roomFragment.setArguments(args);
        return roomFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Missing keys give defaults: false for the flag and null for either parcelable.
        final boolean closeOnNav = getArguments().getBoolean(CLOSE_ON_NAVIGATION, false);
        SearchQuery searchQuery = getArguments().getParcelable(SEARCH_QUERY);
        final BaseFacility room = getArguments().getParcelable(SELECTED_FACILITY);
        // Injection runs before super.onCreate so the presenter field is already set when the
        // Mosby base class asks createPresenter for it.
        injectDeps(room, closeOnNav, searchQuery);
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, so onCreate does not run again and
        // the injected presenter is kept.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.from(getContext()).trackScreen(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_room, container, false);
    }

    @CallSuper
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must happen before initViews and the observer below, which use the bound views.
        ButterKnife.bind(this, view);

        initViews();

        // The observer is tied to the view lifecycle owner, so updates stop when the view is
        // destroyed and a fresh observer is added for each new view.
        presenter.getAvailability().observe(getViewLifecycleOwner(), availability -> {
            pill.update(availability);
            timePill.updateWithText(availability.getType(), availability.getTime());
            freeSeats.setText(String.valueOf(availability.getSeats()));
            // The seat count is both shown as text and used in the wrapper's accessibility
            // description.
            freeSeatsWrapper.setContentDescription(getString(R.string.n_free_seats, availability.getSeats()));
        });

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The widget belongs to the destroyed layout; a new one is added to the next layout.
        temperatureControlWidget = null;
    }

    private void initViews() {
        initRatingBar();
    }

    private void initRatingBar() {
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            // X position of the last ACTION_DOWN, kept between calls to measure how far the finger
            // moved.
            private float downXValue;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let ACTION_DOWN through, consume moves, and consume ACTION_UP only after a horizontal drag of at least 10 px.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downXValue = event.getX();
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float currentX = event.getX();
                    // Absolute horizontal distance. Example: down at 100, up at 95 gives 5, so
                    // false is returned and the bar handles the release; up at 120 gives 20, so
                    // true consumes it.
                    float difference = 0;

                    if (currentX < downXValue) {
                        difference = downXValue - currentX;
                    }

                    if (currentX > downXValue) {
                        difference = currentX - downXValue;
                    }
                    return difference < 10 ? false : true;
                }

                return false;
            }
        });
        // Only user-made changes reach the presenter, so calls to setRating in setUserRating do
        // not report the rating back.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (fromUser) {
                presenter.onRatingChanged(rating);
            }
        });
    }



    private void injectDeps(BaseFacility facility, boolean closeOnNav, SearchQuery searchQuery) {
        // Builds a fresh RoomModule from this fragment's arguments, adds it to the application
        // component as a subcomponent, and fills the presenter and Picasso fields.
        SpaceApplication.getAppComponent(getContext()).plus(new RoomModule(facility, closeOnNav, searchQuery)).inject(this);
    }

    @OnClick(R.id.openOnMapButton)
    public void onOpenOnMapButtonClicked() {
        presenter.onOpenMapButtonClicked(getContext());
    }

    @OnClick(R.id.make_future_reservation_button)
    public void onFutureReservationClicked() {
        presenter.onFutureReservationButtonClicked();
    }


    @Override
    protected String getErrorMessage(Throwable e, boolean pullToRefresh) {
        ErrorLogger.log(TAG, "Error while loading room fragment", e);
        return getString(R.string.loading_error);
    }

    @Override
    public RoomPresenter createPresenter() {
        return presenter;
    }

    private void renderTemperatureControlWidget(final Facility facility) {
        // The null check stops a second widget from being added when room data arrives again;
        // onDestroyView and showAirconControls(false) reset it.
        if (temperatureControlWidget == null) {
            temperatureControlWidget = new TemperatureControlWidget(getContext(), facility);
            temperatureControlWidget.setCallback(this);
            fragmentBase.addView(temperatureControlWidget);
        }
    }

    @Override
    public void setData(final Facility facility) {

        // All view work is posted to the UI thread, so this may be called from any thread, but the
        // host activity must be a MainActivity or the cast fails.
        getActivity().runOnUiThread(() -> {

            // Update the main activity with a currently selected room
            // Needs to be done in the UI thread
            ((MainActivity) getActivity()).onRoomSelected(facility);

            renderImage(facility);
            renderEquipmentIcons(facility);

            averageRatingBar.setRating(facility.getRating());
            // With no ratings, the text view keeps whatever text the layout gives it.
            if (facility.getRatingCount() > 0) {
                ratingText.setText(getString(R.string.rating_text, String.valueOf(facility.getRating()), facility.getRatingCount()));
            }

            facilityName.setText(facility.getName());
            facilityId.setText(facility.getSpaceId());

            if (facility.getAdditionalInformation() != null) {
                // The text is parsed as HTML, and LinkMovementMethod makes its links respond to
                // taps.
                additionalInfo.setText(Html.fromHtml(facility.getAdditionalInformation()));
                additionalInfo.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                additionalInfo.setVisibility(View.GONE);
            }

            capacityWrapper.setContentDescription(getString(R.string.n_seats, facility.getCapacity()));
            capacity.setText(String.valueOf(facility.getCapacity()));

            final IdentityWithDetails identity = SpaceApplication.getIdentity(requireContext());
            // With no identity available, the favorite button keeps its current selected state and
            // description.
            if(identity != null) {
                final boolean hasFavorited = identity.hasFavorited(facility);
                favoriteButton.setSelected(hasFavorited);
                favoriteButton.setContentDescription(getString(favoriteButtonContentDescription(hasFavorited)));
            }

            // The button flips its own state before telling the presenter, and the presenter
            // receives the new state, not the old one.
            favoriteButton.setOnClickListener((v) -> {
                boolean toggledFavorite = !favoriteButton.isSelected();
                favoriteButton.setSelected(toggledFavorite);
                favoriteButton.setContentDescription(getString(favoriteButtonContentDescription(toggledFavorite)));
                presenter.favorite(getContext(), facility, favoriteButton.isSelected());
            });
        });
    }

    private void renderEquipmentIcons(final Facility facility) {
        // Each indicator is visible only if its feature is in the list; an empty list hides all
        // three.
        final List<FacilityFeature> equipments = facility.getFeatures();
        screenIndicator.setVisibility(equipments.contains(FacilityFeature.SCREEN) ? View.VISIBLE : View.GONE);
        boardIndicator.setVisibility(equipments.contains(FacilityFeature.BOARD) ? View.VISIBLE : View.GONE);
        speakersIndicator.setVisibility(equipments.contains(FacilityFeature.SPEAKERS) ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Display a spacer for the reservation pill in case of ongoing reservations
        UIUtils.toggleSpacer(getContext(), getView(), presenter.hasReservations());

        // Each start triggers a full refetch through the presenter.
        loadData(false);
    }


    /**
     * An empty picture URL loads the placeholder drawable instead; fit and centerCrop scale either
     * image to the ImageView's bounds.
     */
    private void renderImage(final Facility facility) {
        (facility.getPictureUrl().isEmpty() ?
                picasso.load(R.drawable.room_image_placeholder)
                : picasso.load(facility.getPictureUrl())).fit()
                .centerCrop().into(image);
    }


    private void getStateText(final Facility facility, final ServiceLevelSpec space) {
        if(presenter.ongoingReservationInCurrentRoom()) {
            getString(R.string.reserved_for_you);
        } else if(presenter.hasOngoingReservation()) {
            getString(R.string.ongoing_reservation);
        } else if(space.getReservable() && !facility.isBooked()) {
            if (space.getReservableWhole()) {
                getString(R.string.reserve_whole_space);
            } else {
                getString(R.string.reserve_space_for);
            }
        } else {
            getString(R.string.space_cannot_be_reserved);
        }
    }

    private void renderReservationUI(final Facility facility , final ServiceLevelSpec space) {
        // A null identity skips the reservation-limit check, so the button stays enabled.
        final IdentityWithDetails identity = SpaceApplication.getIdentity(getContext());

        // A space that is not reservable hides the booking button and shows the message with its
        // layout text. A reservable space whose user has no reservations left keeps the button
        // visible but disabled, with a limit message.
        if(!space.getReservable()) {
            reservationButtonFuture.setVisibility(View.GONE);
            spaceCannotBeReservedMessage.setVisibility(View.VISIBLE);
        } else if(identity != null && !identity.getHasAvailableReservations()) {
            reservationButtonFuture.setEnabled(false);
            spaceCannotBeReservedMessage.setVisibility(View.VISIBLE);
            spaceCannotBeReservedMessage.setText(getString(R.string.cannot_make_more_reservations));
        }

        // Checked on its own after the branches above. During an ongoing reservation in this room,
        // if the facility is adjustable, the temperature widget replaces the whole reservation
        // section.
        if(presenter.ongoingReservationInCurrentRoom() && facility.getAdjustable()) {
            renderTemperatureControlWidget(facility);
            reservationUIWrapper.setVisibility(View.GONE);
        }
    }


    @Override
    public void withServiceLevelSpec(final Facility facility ,final Building building, final ServiceLevelSpec space) {
        // Without a service level spec nothing changes, so the free-seats row and reservation UI
        // keep their layout state.
        if(space == null) {
            return;
        }

        // Free seats stay visible only for ad-hoc reservable spaces that are not reserved whole;
        // the row is hidden for whole-space or non-ad-hoc spaces.
        if (space.getReservableAdHoc()) {
            if (space.getReservableWhole())
                freeSeatsWrapper.setVisibility(View.GONE);
        } else {
            freeSeatsWrapper.setVisibility(View.GONE);
        }

        renderReservationUI(facility, space);
    }

    @Override
    public void loadData(final boolean pullToRefresh) {
        // The pullToRefresh flag is ignored; every load goes through fetchRoom.
        presenter.fetchRoom();
    }



    @Override
    public void onUnableToReserve(Throwable cause) {
        // A detached fragment has no activity to build a dialog or snackbar from, so the error is
        // dropped.
        if (getActivity() == null) return;

        // A reservation failure with a message shows that message inside a dialog; any other cause
        // gets a generic snackbar.
        if (cause instanceof ReservationFailedException && cause.getMessage() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.reservation_failed)
                    .setMessage(getString(R.string.reservation_couldnt_be_made_message, cause.getMessage()))
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.cancel();
                    }).show();
        } else {
            SnackbarHelper
                    .makeAdjusting(fragmentBase, R.string.reservation_couldnt_be_made, 0).show();
        }
    }

    private void onFailedToLoadFacility() {
        // Clears the loading state so the dialog is not shown over a spinner.
        showLoading(false);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.failed_to_load_facility)
                .setMessage(getString(R.string.failed_to_load_facility_message))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Closing the dialog navigates back, because there is no room to show; the
                        // null check covers the fragment having detached while the dialog was
                        // open.
                        activity.onBackPressed();
                    }
                }).show();
    }

    @Override
    public void showError(final Throwable e, boolean pullToRefresh) {
        // Errors are routed by type. Any other throwable is ignored here, because this override
        // does not call the base class's error handling.
        if (e instanceof ReservationFailedException) {
            onUnableToReserve(e);
        } else if (e instanceof AirconRequestFailedException) {
            onAdjustmentFailed();
        } else if (e instanceof FailedToLoadFacilityError) {
            onFailedToLoadFacility();
        }
    }

    @Override
    public void reservationOngoing(boolean ongoing) {
        getActivity().runOnUiThread(() -> {
            if (ongoing) {
                // If reservation is ongoing add extra bottom padding to account for reservation bottom sheet pill
                float px = (float) 64;
                // Converts 64 dp to pixels, rounding to nearest. Example: density 2.0 gives 2.0 ×
                // 64 + 0.5 = 128.5, cast to 128 px; density 1.5 gives 96.5, which becomes 96.
                int pixelPadding = (int) (getResources().getDisplayMetrics().density * px + 0.5f);

                fragmentBase.setPadding(0, 0, 0, pixelPadding);
            } else {
                fragmentBase.setPadding(0, 0, 0, 0);
            }
        });
    }

    @Override
    public void onFacilityReservations(final List<Reservation> reservationList) {
        // An empty list hides both the calendar and its title. A non-empty list makes them visible
        // and hands the reservations to the widget's presenter, which must be a
        // ReservationCalendarPresenter.
        if (reservationList.size() > 0) {
            calendarTitle.setVisibility(View.VISIBLE);
            reservationCalendarWidget.setVisibility(View.VISIBLE);
            ((ReservationCalendarPresenter) reservationCalendarWidget.getPresenter()).load(reservationList);
        } else {
            calendarTitle.setVisibility(View.GONE);
            reservationCalendarWidget.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLowRating(final BaseFacility facility) {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.feedback))
                .setMessage(getString(R.string.feedback_dialog_text))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the Intercom composer with text built from the room's name, space
                        // id and building code; choosing "no" just dismisses the dialog.
                        Intercom.client().displayMessageComposer(getString(R.string.initial_intercom_feedback, facility.getName(), facility.getSpaceId(), facility.getBuildingCode()));
                    }
                }).show();
    }

    @Override
    public void setUserRating(final int rating) {
        // Setting the rating from code does not count as a user change, so the listener in
        // initRatingBar does not send it back to the presenter.
        getActivity().runOnUiThread(() -> ratingBar.setRating(rating));
    }

    @Override
    public void onFutureReservationButtonClick(final Facility facility, final SearchQuery searchQuery) {
        // Launch new activity for making a reservation
        DateTime when = searchQuery != null ? searchQuery.getStartTime() : DateTime.now();
        int duration = searchQuery != null ? searchQuery.getDuration() : 60;
        Intent activity = MakeReservationActivity.Companion.launchIntent(requireContext(), facility, when, duration);
        startActivityForResult(activity, 1212);
    }

    @Override
    public void showAirconControls(boolean show) {
        // Only hiding is handled: the widget is removed, the field is cleared so a later render
        // can add a new one, and the reservation section is shown again. A true value changes
        // nothing.
        if (!show) {
            fragmentBase.removeView(temperatureControlWidget);
            temperatureControlWidget = null;
            reservationUIWrapper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdjustmentFailed() {
        SnackbarHelper.makeAdjusting(fragmentBase, R.string.room_setting_adjustment_was_not_accepted, 0).show();
    }

    @Override
    public void onRatedLow(Facility facility) {
        onLowRating(facility);
    }

    @StringRes
    private int favoriteButtonContentDescription(final boolean isFavorited) {
        if(isFavorited) {
            return R.string.content_description_favorite_button_click_to_remove_from_favorites;
        } else {
            return R.string.content_description_favorite_button_click_to_add_to_favorites;
        }
    }
}
