/*
 * Draws one time slot of a reservation calendar and tracks whether the slot is free, reserved or
 * picked, recoloring its content and rule views for each state. The owner builds it with a slot
 * time and a RowOperationListener, then drives its state through setReserved, setPicked, setTitle
 * and setDragHandle. Drag events on free rows go to the listener: entering a row selects it, and
 * dropping on it finishes the selection. A row showing its drag handle starts a platform drag that
 * carries its tag, and a picked row reports a drag start on touch down.
 */
package fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Vibrator;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.models.Reservation;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FutureReservationCalendarRow extends RelativeLayout {

    /**
     * Vibration length in milliseconds for both touch-down feedbacks, on a picked row and on the
     * drag handle.
     */
    private static final int VIBRATOR_DURATION_MS = 80;
    @SuppressWarnings("unused")
  private static final String TAG = "Row";

    /**
     * Two-digit 24-hour pattern for the label of whole-hour rows, so a 09:00 slot is labelled 09.
     */
    private final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH");

    @BindView(R.id.title)
    TextView titleView;
    @BindView(R.id.time)
    TextView timeView;
    @BindView(R.id.content)
    View content;
    @BindView(R.id.drag_button)
    View dragButton;
    @BindView(R.id.handle)
    View handle;
    @BindView(R.id.rule)
    View rule;

    /**
     * Slot start that drives the hour check, the past check, matching and the toString text;
     * setTime replaces it but leaves the tag set in the constructor unchanged.
     */
    private DateTime time;
    /**
     * Set by setReserved and cleared by reset; while true, drag enter and drop on this row are
     * ignored.
     */
    private boolean isReserved = false;
    /**
     * Written on every setPicked call; reset does not change it.
     */
    private boolean isPicked = false;
    private final RowOperationListener listener;
    private final Vibrator vibrator;

    public FutureReservationCalendarRow(Context context, DateTime time, RowOperationListener listener) {
        super(context);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.time = time;
        this.listener = listener;
        // The tag holds Joda's ISO-style text of the time and becomes the plain-text clip data
        // when setDragHandle starts a drag.
        this.setTag(time.toString());
        init();
    }

    @Override
    public String toString() {
        return "(" + time.toString("HH:mm dd.MM.yyyy") + ")";
    }

    public boolean isPicked() {
        return isPicked;
    }

    public boolean isReserved() {
        return isReserved;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.future_reservation_calendar_row, this);
        ButterKnife.bind(this);
        // Whole-hour rows get the hour label and a darker rule. Other rows hide the label with
        // INVISIBLE rather than GONE, so the label keeps its space.
        if (isHour()) {
            timeView.setText(formatter.print(time));
            rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));
        } else {
            timeView.setVisibility(INVISIBLE);
        }

        // Only free rows react: entering one asks the listener to select it, and dropping on one
        // reports the selection as done.
        setOnDragListener((v, event) -> {
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    if (!isReserved) {
                        listener.onSelectionDone(this);
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    // make sure only free rows are highlighted
                    if (!this.isReserved) {
                        listener.onRowSelected(this);
                    }
                    break;
                default:
                    break;
            }
            // Returning true for every action, ACTION_DRAG_STARTED included, keeps the row
            // receiving events for the rest of the drag.
            return true;
        });
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    /**
     * True when the minute field is 00, so 14:00 counts as an hour and 14:30 does not.
     */
    private boolean isHour() {
        return time.toString("mm").equalsIgnoreCase("00");
    }

    /**
     * Relies entirely on the reservation's own isWithin check for this slot time.
     */
    public boolean isOccupiedBy(Reservation reservation) {
        return reservation.isWithin(time);
    }

    /**
     * Requires exact millisecond equality, so a reservation starting at 14:00:30 is not the
     * starting slot of a 14:00 row.
     */
    public boolean isStartingSlot(Reservation reservation) {
        return reservation.getStarts().getTime() == time.getMillis();
    }

    /**
     * Only a change from unpicked to picked restyles the row and installs the touch listener, so a
     * repeated true call only sets the flag. Unpicking restores the free look only when the row
     * was picked and is not reserved, so a reserved row keeps its yellow styling.
     */
    public void setPicked(boolean picked) {
        if (picked) {
            if (!isPicked) {
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
                content.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                if (isHour()) {
                    rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDarker));
                } else {
                    rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                }

                // Touch down vibrates and reports a drag start. A release less than 100 ms after
                // the down becomes a click. No other event is consumed.
                setOnTouchListener((v, event) -> {
                    long duration = event.getEventTime() - event.getDownTime();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        vibrator.vibrate(VIBRATOR_DURATION_MS);
                        listener.onSlotDragStarted(this);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP && duration < 100) {
                        v.callOnClick();
                        return true;
                    }
                    return false;
                });
            }
        } else {
            if (!this.isReserved && this.isPicked) {
                resetRowState();
            }
        }
        isPicked = picked;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setReserved(boolean reserved) {
        if (reserved) {
            isReserved = true;
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.Black));
            content.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow));
            if (isHour()) {
                rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkestYellow));
            } else {
                rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkYellow));
            }
        } else {
            isReserved = false;
            resetRowState();
        }
    }

    /**
     * Past slots, judged against the clock at the time of the call, get gray content and future
     * slots a transparent background; the rule shade depends on both past and whole hour. The
     * method also empties the title, hides the drag button and removes any touch listener, which
     * ends a picked row's drag behavior.
     */
    private void resetRowState() {
        boolean isPast = time.isBeforeNow();
        if (isPast) {
            content.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightGray));
        } else {
            content.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
        if (isHour()) {
            if (isPast) {
                rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkerGray));
            } else {
                rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));
            }

        } else {

            if (isPast) {
                rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mainGray));
            } else {
                rule.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightGray));
            }
        }
        titleView.setText("");
        dragButton.setVisibility(GONE);
        setOnTouchListener(null);
    }

    /**
     * Returns the visuals, the reserved flag and the drag handle to the free state; isPicked keeps
     * its value.
     */
    public void reset() {
        resetRowState();
        isReserved = false;
        setDragHandle(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setDragHandle(boolean value) {
        if (value) {
            handle.setVisibility(VISIBLE);
            setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrator.vibrate(VIBRATOR_DURATION_MS);
                    ClipData.Item item = new ClipData.Item((CharSequence) getTag());
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData(getTag().toString(), clipDescription, item);
                    DragShadowBuilder myShadow = new View.DragShadowBuilder(handle);
                    this.startDrag(dragData, myShadow, null, 0);
                    setDragHandle(false);
                    return true;
                }
                return false;
            });
        } else {
            handle.setVisibility(GONE);
            setOnTouchListener(null);
        }
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        // Only when the superclass dispatch returns true are drag start and drag end also passed
        // to this row's own onDragEvent.
        boolean result = super.dispatchDragEvent(event);
        if (result) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENDED:
                    onDragEvent(event);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Clickability follows the enabled state.
        setClickable(enabled);
        super.setEnabled(enabled);
    }

    public DateTime getTime() {
        return time;
    }

    public void setTitle(String title) {
        // The drag button appears only when a title is set on a picked row; resetRowState hides it
        // again.
        if (isPicked) {
            dragButton.setVisibility(VISIBLE);
        }
        titleView.setText(title);
    }

    /**
     * Compares formatted text at minute precision, so seconds and milliseconds are ignored:
     * 14:30:45 matches 14:30:00 on the same day. Each side is formatted in its own time zone.
     */
    public boolean matches(DateTime date) {
        return time.toString("HH:mm dd.MM.yyyy").equals(date.toString("HH:mm dd.MM.yyyy"));
    }

    /**
     * Callbacks to the row's owner: onRowSelected on drag enter of a free row, onSelectionDone on
     * a drop onto a free row, onSlotDragStarted on touch down of a picked row.
     */
    interface RowOperationListener {
        void onSelectionDone(FutureReservationCalendarRow view);

        void onRowSelected(FutureReservationCalendarRow view);

        void onSlotDragStarted(FutureReservationCalendarRow view);
    }
}
