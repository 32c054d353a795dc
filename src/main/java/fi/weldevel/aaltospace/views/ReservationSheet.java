/*
 * A sheet view that shows the user's current or next room reservation, reading every fact from a
 * SessionStore handed in through setData. updateMode derives a SheetMode from the store's flags,
 * then setMode swaps in the matching layout and render fills in the space id, date and time.
 * setMode and each text setter post their work to the main looper. Because render runs after
 * setMode has queued the layout swap, the text updates run after the new children are bound. The
 * sheet also listens to a timer, which rewrites the time text, and to reservation changes, which
 * re-run updateMode.
 */
package fi.weldevel.aaltospace.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.db.RoomReservation;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.utils.ReservationTimer;
import fi.weldevel.aaltospace.utils.SessionStore;

/**
 * View which is reused in multiple screens which displays information about an ongoing reservation.
 */
public class ReservationSheet extends LinearLayout implements ReservationTimer.TimeChangedListener, DataStore.ReservationChangedListener {

    private static final String TAG = "fi.weldevel.aaltospace.views.ReservationSheet";
    /**
     * Null until setData is called, and getMode returns null while it is, so maybeShow and
     * updateMode do nothing useful before then.
     */
    private SessionStore store;

    public ReservationSheet(Context context) {
        super(context);
        init();
    }

    public ReservationSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReservationSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @BindView(R.id.reserved_facility_id) TextView sheetFacilityId;
    @BindView(R.id.cancel_reservation) Button cancelReservationButton;
    @BindView(R.id.reservation_date) TextView reservationDate;
    @BindView(R.id.reservation_time) TextView reservationTime;
    @BindView(R.id.number_of_reservations) TextView numberOfReservations;


    /**
     * The touch blocker is installed before inflating so it covers the sheet from the start;
     * initViews then gives the sheet an initial layout before any mode is known.
     */
    private void init() {

        preventClickThrough();
        initViews();
    }

    /**
     * Inflates the same layout that setMode uses for AD_HOC and binds the fields to it; setMode
     * later replaces it.
     */
    private void initViews() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.reservation_sheet_view, this);

        ButterKnife.bind(this);
    }

    /**
     * Clears the previous layout so that the next inflate replaces it rather than stacking a
     * second copy under it.
     */
    private void reset() {
        this.removeAllViews();
    }

    public void setData(SessionStore store) {
        this.store = store;
        updateMode();
    }

    /**
     * Shows the sheet only when the store yields a mode; it does not re-render, so the content is
     * whatever the last updateMode left.
     */
    public void maybeShow() {
        if (getMode() == null) {
            return;
        }

        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void onTimeChanged(String formattedTime) {
        setReservationTime(formattedTime);
    }

    /**
     * Picks one of three layouts; getMode decides which applies from the store's ongoing and
     * future reservation flags.
     */
    public enum SheetMode {
        AD_HOC,
        FUTURE,
        MULTIPLE;
    }

    /**
     * An ongoing full-day reservation plus an ongoing normal one gives MULTIPLE, and a full-day
     * one alone gives FUTURE. An ongoing normal one with a future one gives MULTIPLE, and alone
     * gives AD_HOC. Only a future one gives FUTURE, and nothing at all gives null, which hides the
     * sheet.
     */
    private SheetMode getMode() {

        if (store == null) {
            return null;
        }

        SheetMode mode = null;

        if (store.hasOngoingFulldayReservation()) {
            mode = store.hasOngoingNormalReservation() ? SheetMode.MULTIPLE : SheetMode.FUTURE;
        } else if (store.hasOngoingNormalReservation()) {
            mode = store.hasFutureReservation() ? SheetMode.MULTIPLE : SheetMode.AD_HOC;
        } else if (store.hasFutureReservation()) {
            mode = SheetMode.FUTURE;
        }

        return mode;
    }

    /**
     * Order matters: setMode only queues the layout swap, and render's setters queue behind it, so
     * the text lands on the freshly bound views.
     */
    public void updateMode() {
        SheetMode mode = getMode();
        setMode(mode);
        render(mode);
    }

    private void renderAdHoc() {
        // If the store has no such reservation, nothing is posted and the space id text is left as
        // it was.
        final RoomReservation ongoingReservation = store.getOngoingNormalReservation(true);
        if (ongoingReservation == null) return;
        setSpaceId(ongoingReservation.getSpaceId());
    }

    private void renderFuture() {
        RoomReservation reservation;
        // An ongoing long reservation takes precedence over the next prereservation, so a running
        // full-day booking is shown instead of an upcoming one.
        if (store.hasLongReservationOngoing()) {
            reservation = store.getOngoingFulldayReservation();
        } else {
            reservation = store.getNextPrereservation();
        }

        if (reservation == null) return;

        setSpaceId(reservation.getSpaceId());

        // Produces a zero-padded day.month.year string, for example 05.03 followed by the
        // four-digit year.
        setReservationDate(reservation.getStarts().toString("dd.MM.yyyy"));

        String startsAt = reservation.getStarts().toString("HH:mm");
        String endsAt = reservation.getEnds().toString("HH:mm");
        // Start and end are both formatted as 24-hour HH:mm, for example 09:00 and 17:30, and are
        // then passed into the time_range_en_dash string resource.
        setReservationTime(getContext().getString(R.string.time_range_en_dash, startsAt, endsAt));
    }

    /**
     * Only the space id is set here; the reservation count is filled in by setMode when the layout
     * has a view for it.
     */
    private void renderMultiple() {
        final RoomReservation ongoingReservation = store.getOngoingNormalReservation(true);
        if (ongoingReservation == null) return;
        setSpaceId(ongoingReservation.getSpaceId());
    }


    private void render(SheetMode mode) {
        if (mode == null) {
            return;
        }

        switch (mode) {
            case AD_HOC:
                renderAdHoc();
                break;
            case FUTURE:
                renderFuture();
                break;
            case MULTIPLE:
                renderMultiple();
            default:
                break;
        }
    }

    /**
     * Runs on the main looper so the layout swap happens on the UI thread whichever thread calls
     * this. A null mode hides the sheet and leaves its children in place.
     */
    public void setMode(final SheetMode mode) {
        new Handler(Looper.getMainLooper()).post(() -> {

            if (mode == null) {
                setVisibility(GONE);
                return;
            }

            reset();

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater == null) {
                return;
            }
            switch (mode) {
                case AD_HOC:
                    inflater.inflate(R.layout.reservation_sheet_view, this);
                    break;
                case FUTURE:
                    inflater.inflate(R.layout.future_reservation_sheet_view, this);
                    break;
                case MULTIPLE:
                    inflater.inflate(R.layout.multiple_reservations_sheet_view, this);
                    break;
            }

            // Rebinds the fields to the new children. An id missing from this layout leaves its
            // field null, which is why every setter checks for null.
            ButterKnife.bind(ReservationSheet.this);

            setVisibility(VISIBLE);

            // Only a layout that contains number_of_reservations binds this field; the text is the
            // size of the store's room reservation list.
            if (numberOfReservations != null) {
                int numberOfReservations =  store.getRoomReservations().size();
                this.numberOfReservations.setText(String.valueOf(numberOfReservations));
            }

        });
    }

    @Override
    public void onReservationChanged(DataStore.ReservationChangeEvent event, Reservation reservation) {
        updateMode();
    }

    /**
     * Returns the text currently shown, so it reflects the last setSpaceId that has run on the
     * main thread, and null when the current layout has no facility view.
     */
    public String getFacilityId() {
        if (sheetFacilityId != null) {
            return sheetFacilityId.getText().toString();
        }

        return null;
    }

    private void preventClickThrough() {
        // Returning true consumes every touch, so taps on the sheet never reach views underneath
        // it.
        setOnTouchListener((v, event) -> true);
    }

    /**
     * Posted to the main looper so it queues behind any pending setMode swap; it skips the update
     * when the current layout lacks this view.
     */
    private void setSpaceId(final String spaceId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sheetFacilityId != null) {
                sheetFacilityId.setText(spaceId);
            }
        });
    }

    private void setReservationDate(final String date) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reservationDate != null) {
                reservationDate.setText(date);
            }
        });
    }

    private void setReservationTime(final String time) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reservationTime != null) {
                reservationTime.setText(time);
            }
        });
    }



}
