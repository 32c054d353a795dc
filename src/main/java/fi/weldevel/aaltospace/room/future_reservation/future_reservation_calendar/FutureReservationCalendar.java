/*
 * Shows one day as rows of 15 minutes inside a ScrollView and lets the user pick, stretch and drag
 * a reservation slot. The presenter pushes reservations and an optional current selection through
 * setData, which marks occupied rows and selects the start and end rows without notifying anyone.
 * A click selects a default-length slot or clears the selection, and onRowSelected stretches or
 * moves it. onTimeSlotPicked and onSelectionDone pass the range to the CalendarListener. The
 * startRow and endRow fields hold the shared selection, with an inclusive end row, so reported end
 * times add one step.
 */
package fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.util.Pair;

import com.hannesdorfmann.mosby3.mvp.layout.MvpLinearLayout;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.utils.DateTimeHelpers;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Interval;

public class FutureReservationCalendar
        extends MvpLinearLayout<FutureReservationCalendarView, FutureReservationCalendarPresenter>
        implements FutureReservationCalendarView, FutureReservationCalendarRow.RowOperationListener {

    /**
     * Row granularity in minutes; inflateRows makes 24 × 60 / 15 = 96 rows, and every range
     * computation converts between minutes and row counts with it.
     */
    private static final int MINUTE_STEP = 15;
    public static final String TAG = "calendar";

    public interface CalendarListener {
        void onReservationTimesChanged(DateTime start, DateTime end);
    }

    /**
     * Must be set before the first click or finished selection, because findSelectionRange calls
     * it without a null check.
     */
    private CalendarListener listener;

    /**
     * Current selection, both ends inclusive: a 10:00 to 11:00 slot has startRow 10:00 and endRow
     * 10:45.
     */
    private FutureReservationCalendarRow startRow;
    private FutureReservationCalendarRow endRow;

    /**
     * Chooses the branch of onRowSelected: false stretches the end row, true moves the whole
     * picked block.
     */
    private boolean slotDragging = false;

    /**
     * Child indexes used while dragging, -1 outside a drag; dragIndex is the row under the finger
     * at the last accepted move.
     */
    private int dragIndex = -1;
    private int startIndex = -1;
    private int endIndex = -1;
    /**
     * Set by the first scroll from setData or scrollTo, after which neither scrolls again for the
     * life of this view.
     */
    private boolean scrolled = false;


    /**
     * Slot lengths in minutes, replaced on each setData call.
     */
    private int defaultLength = 30;
    private int minimumLength = 15;

    public FutureReservationCalendar(Context context) {
        super(context);
        init();
    }

    public FutureReservationCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FutureReservationCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClipChildren(false);
        setClipToPadding(false);
        inflateRows();
    }

    public void setReservationTimeChangedListener(CalendarListener listener) {
        this.listener = listener;
    }


    /**
     * Returns -1 when every row is GONE, for instance when no row fell inside the last range given
     * to setReservationTimeRange.
     */
    private  int getFirstVisibleRowIndex() {
        for (int i = 0; i < getChildCount(); ++i) {
            FutureReservationCalendarRow row = (FutureReservationCalendarRow) getChildAt(i);

            if (row.getVisibility() == View.VISIBLE) {
                return i;
            }
        }

        return -1;
    }

    public DateTime getFirstVisibleRowDateTime() {
        int firstVisibleRowIndex = getFirstVisibleRowIndex();

        if (firstVisibleRowIndex == -1) {
            return null;
        }

        // Converts the parent's scroll offset into rows past the first visible one: with scrollY
        // 250, row height 100 and first visible index 8, child 10 is read. The parent must be a
        // ScrollView, and an index past the last child gives null from getChildAt, so the method
        // returns null.
        int scrollY = ((ScrollView)getParent()).getScrollY();
        int childHeight = getChildAt(firstVisibleRowIndex).getHeight();
        View childView = getChildAt(scrollY > 0 ? firstVisibleRowIndex + scrollY/childHeight : firstVisibleRowIndex);

        if (childView instanceof FutureReservationCalendarRow) {
            FutureReservationCalendarRow row = (FutureReservationCalendarRow) childView;
            return row.getTime();
        }

        return null;
    }

    /**
     * Moves every row onto start's calendar date, keeping its time of day. It then shows only rows
     * from start (inclusive) to end (exclusive): for 10:00 to 12:00, rows 10:00 through 11:45 are
     * visible and the 12:00 row is GONE. All rows are enabled again.
     */
    public void setReservationTimeRange(DateTime start, DateTime end) {
        Interval rangeInterval = new Interval(start, end);

        for (int i = 0; i < getChildCount(); ++i) {
            FutureReservationCalendarRow row = (FutureReservationCalendarRow) getChildAt(i);

            // This row needs to be updated here so that the range is ok in getFirstVisibleRowDateTime()

            row.setTime(row.getTime().withDate(
                    start.getYear(),
                    start.getMonthOfYear(),
                    start.getDayOfMonth()
            ));

            if (rangeInterval.contains(row.getTime())) {
                row.setVisibility(View.VISIBLE);
            } else {
                row.setVisibility(View.GONE);
            }

            row.setEnabled(true);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only forwards the flag to the rows; super.setEnabled is not called, so the layout's own
        // enabled state stays unchanged.
        for (int i = 0; i < getChildCount(); ++i) {
            FutureReservationCalendarRow row = (FutureReservationCalendarRow) getChildAt(i);

            row.setEnabled(enabled);
        }
    }

    private void inflateRows() {
        // Rows start on the latest date up to today that is 24 hours long. setReservationTimeRange
        // moves them to the real date later.
        DateTime begin = new DateTime().withTimeAtStartOfDay();
        // Steps back a day at a time while the day is not exactly 24 hours long, so a
        // daylight-saving day of 23 or 25 hours is skipped and the loop below yields 96 rows.
        while (new Interval(begin, begin.plusDays(1)).toDurationMillis() != DateTimeConstants.MILLIS_PER_DAY) {
            begin = begin.minusDays(1);
        }
        DateTime end =begin.plusDays(1);
        List<FutureReservationCalendarRow> rows = new ArrayList<>();

        FutureReservationCalendarRow timeSlotRow = null;

        // Creates rows 00:00, 00:15 and so on up to 23:45, each given this view as its operation
        // listener.
        for (DateTime i = begin; i.isBefore(end); i = i.plusMinutes(MINUTE_STEP)) {
            timeSlotRow = new FutureReservationCalendarRow(getContext(), i, this);
            rows.add(timeSlotRow);
        }

        if (timeSlotRow != null) {
            // Pulls the last row back one minute, so its time reads 23:44 and findRowByDateTime
            // matches it for 23:44 rather than 23:45.
            timeSlotRow.setTime(timeSlotRow.getTime().minusMinutes(1));
        }

        // Clears any earlier children so rows are never duplicated.
        removeAllViews();

        for (FutureReservationCalendarRow row : rows) {
            addView(row);

            // With no selection, a click selects a default-length slot starting at the clicked
            // row; with a selection, any click clears it and the listener receives null times.
            row.setOnClickListener(view -> {
                if (startRow == null) {
                    Pair<FutureReservationCalendarRow, FutureReservationCalendarRow> timeRange =
                            getStartEndFrom(row.getTime());

                    if (timeRange != null) {
                        onTimeSlotPicked(timeRange.first.getTime(), timeRange.second.getTime());
                    } else {
                        onTimeSlotPicked(null, null);
                    }
                } else {
                    onTimeSlotPicked(null, null);
                }
            });
        }
    }

    @Override
    public FutureReservationCalendarPresenter createPresenter() {
        // The presenter's constructor injects its own dependencies from the application component.
        return new FutureReservationCalendarPresenter(getContext());
    }

    /**
     * setData calls this first, so each row's reset runs before the new reservations are marked.
     */
    private void resetRows() {
        for (int i = 0; i < getChildCount(); ++i) {
            FutureReservationCalendarRow row = (FutureReservationCalendarRow) getChildAt(i);

            row.reset();
        }
    }

    /**
     * Longest slot in minutes: the identity's limit, or 90 when no identity is set. onRowSelected
     * and getStartEndFrom divide it into rows, so 90 / 15 = 6.
     */
    private int getMaxReservationLength() {
        Identity identity = SpaceApplication.getIdentityIfSet(getContext());
        int maxReservationsLength = 90;
        if(identity!=null){
            maxReservationsLength = identity.getMaxReservationLength();
        }
        return maxReservationsLength;
    }

    /**
     * Returns null only when no row matches dateTime; a found start without an end row gives a
     * pair of nulls.
     */
    private Pair<FutureReservationCalendarRow, FutureReservationCalendarRow> getStartEndFrom(DateTime dateTime) {
        FutureReservationCalendarRow startRow = findRowByDateTime(dateTime);

        if (startRow == null) {
            return null;
        }
        FutureReservationCalendarRow endRow = null;

        if (this.startRow == null) {
            //Find by default reservation length
            int minReservationRows = (defaultLength / MINUTE_STEP) - 1;
            // A 30-minute default gives 30 / 15 − 1 = 1, the row after the clicked one, covering
            // two rows. An index past the last child makes getChildAt return null, so the last row
            // becomes the end.
            endRow = (FutureReservationCalendarRow) getChildAt(indexOfChild(startRow) + minReservationRows);

            if (endRow == null) {
                endRow = (FutureReservationCalendarRow) getChildAt(getChildCount() - 1);
            }
        } else {
            //Find by maximum reservation time
            int maxReservationRows = getMaxReservationLength()/MINUTE_STEP;
            int myStartRowIndex = indexOfChild(this.startRow);
            int startRowIndex = indexOfChild(startRow);

            if (myStartRowIndex < startRowIndex) {
                endRow = startRow;
                startRow = this.startRow;

                if (startRowIndex - myStartRowIndex >= maxReservationRows) {
                    endRow = (FutureReservationCalendarRow) getChildAt(indexOfChild(startRow) + maxReservationRows - 1);
                }
            } else if (myStartRowIndex > startRowIndex) {
                //Keep the length of the current selection
                int oldStartIndex = indexOfChild(this.startRow);
                int oldEndIndex = indexOfChild(this.endRow);

                endRow = (FutureReservationCalendarRow) getChildAt(indexOfChild(startRow) + (oldEndIndex - oldStartIndex));
            }
        }

        if (startRow != null && endRow != null) {
            return Pair.create(startRow, endRow);
        }

        return Pair.create(null, null);
    }

    /**
     * Matches by HH:mm text only, so the date is ignored and 10:15 on any day finds the 10:15 row;
     * returns the first match, or null, including for a null time.
     */
    private FutureReservationCalendarRow findRowByDateTime(DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }

        String searchTime = dateTime.toString("HH:mm");
        FutureReservationCalendarRow result = null;

        for (int i = 0; i < getChildCount(); ++i) {
            FutureReservationCalendarRow row = (FutureReservationCalendarRow) getChildAt(i);

            if (row.getTime().toString("HH:mm").equals(searchTime)) {
                result = row;
                break;
            }
        }

        return result;
    }

    /**
     * A null or unmatched time leaves that row null, and highlightSelected(true) then reports
     * either the picked range or nulls to the listener.
     */
    @Override
    public void onTimeSlotPicked(DateTime start, DateTime end) {
        FutureReservationCalendarRow startRow = findRowByDateTime(start);
        FutureReservationCalendarRow endRow = findRowByDateTime(end);

        this.startRow = startRow;
        this.endRow = endRow;

        highlightSelected(true);
    }

    /**
     * Reservations that fully book the facility are always drawn. Otherwise a full-day-only
     * facility draws only reservations of type asio or the user's own. Any other facility draws
     * them only when the current identity may reserve the whole facility, and with no identity the
     * presenter answers false, so they are skipped.
     */
    private boolean shouldSkipRenderingSlotUI(Facility facility, Reservation reservation) {
        if (!reservation.fullyBooks(facility)) {
            //Show non-existent slots for fullday bookable only facilities
            if(facility.isFulldayReservableOnly()) {
                return !reservation.getType().equals("asio") && !presenter.isOwnReservation(reservation);
            } else {
                //Show non-existent slots that user can book
                return !presenter.canReserveWhole(facility,
                        SpaceApplication.getIdentityIfSet(getContext()));
            }
        }

        return false;
    }

    @Override
    public void setData(Facility facility, List<Reservation> reservations, DateTime start, DateTime end, boolean scroll, int defaultLength, int minimumLength) {
        this.defaultLength = defaultLength;
        this.minimumLength = minimumLength;

        resetRows();

        //Show reservations
        for (Reservation reservation : reservations) {
            for (int i = 0; i < getChildCount(); ++i) {
                FutureReservationCalendarRow row = (FutureReservationCalendarRow) getChildAt(i);

                if (row.isOccupiedBy(reservation) && !shouldSkipRenderingSlotUI(facility, reservation)) {
                    row.setReserved(true);

                    // Only a reservation's first row gets a title: the user's own reservations
                    // show the my-reservation text, others show their own title, or the generic
                    // reservation text when it is empty.
                    if (row.isStartingSlot(reservation)) {
                        if (presenter.isOwnReservation(reservation)) {
                            row.setTitle(getContext().getString(R.string.my_reservation));
                        } else {
                            row.setTitle(reservation.getTitle().isEmpty() ?
                                    getContext().getString(R.string.reservation) :
                                    reservation.getTitle());
                        }
                    }
                }
            }
        }

        // The incoming end is exclusive, so the end row is one step earlier: 10:00 to 11:00
        // selects rows 10:00 and 10:45, and the loop stops at the end row.
        if (start != null && end != null) {
            for (int i = 0; i < getChildCount(); ++i) {
                FutureReservationCalendarRow row = (FutureReservationCalendarRow) getChildAt(i);

                if (row.matches(start)) {
                    startRow = row;
                }

                if (row.matches(end.minusMinutes(MINUTE_STEP))) {
                    endRow = row;
                    break;
                }
            }

            // Highlights without emitting, so the listener is not told back the range it just
            // supplied.
            highlightSelected(false);

        } else {
            // Without a range, the selection and drag indexes are cleared so a later click starts
            // a fresh slot.
            startIndex = -1;
            endIndex = -1;

            startRow = null;
            endRow = null;
        }

        if (scroll && !scrolled) {
            final ScrollView parent = (ScrollView) getParent();

            // Posted to the ScrollView so startRow.getTop() is read on a later pass of the UI
            // thread rather than during this call.
            parent.post(() -> {
                if (startRow != null) {
                    parent.smoothScrollTo(0, startRow.getTop());
                }
            });

            scrolled = true;
        }
    }

    /**
     * These list-style view callbacks do nothing here; data arrives only through the
     * seven-argument setData.
     */
    @Override
    public void loadData(boolean pullToRefresh) {
    }

    @Override
    public void setData(List<Reservation> data) {
    }

    @Override
    public void showContent() {
    }

    @Override
    public void showError(Throwable e, boolean pullToRefresh) {
    }

    @Override
    public void showLoading(boolean pullToRefresh) {
    }

    @Override
    public void scrollTo(DateTime dateTime) {
        if (!scrolled) {
            final ScrollView parent = (ScrollView) getParent();
            // The time is rounded with DateTimeHelpers.roundUpToQuarterHour so its HH:mm can match
            // a row. Unlike setData this scrolls at once, and if no row matches there is no
            // scroll, yet scrolled is still set.
            FutureReservationCalendarRow row = findRowByDateTime(DateTimeHelpers.roundUpToQuarterHour(dateTime));

            if(row!=null) {
                parent.smoothScrollTo(0, row.getTop());
            }

            scrolled = true;
        }
    }

    private void highlightSelected(boolean emit) {
        // Clears picked and handle flags on every row, then picks startRow through endRow
        // inclusive. The drag handle goes on the end row, or on the single row when both are the
        // same.
        if (startRow != null && endRow != null) {

            for (int i = 0; i < getChildCount(); ++i) {
                FutureReservationCalendarRow row = (FutureReservationCalendarRow) getChildAt(i);

                row.setPicked(false);
                row.setDragHandle(false);
            }

            if (startRow.equals(endRow)) {
                startRow.setPicked(true);
                startRow.setDragHandle(true);
            } else {

                int startIndex = indexOfChild(startRow);
                int endIndex = indexOfChild(endRow);

                FutureReservationCalendarRow temp = null;
                for (int i = startIndex; i <= endIndex; ++i) {
                    temp = (FutureReservationCalendarRow) getChildAt(i);

                    if (temp != null) {
                        temp.setPicked(true);

                        if (temp.equals(endRow)) {
                            temp.setDragHandle(true);
                        }
                    }
                }
            }

            // The start row's title shows the range with the exclusive end: rows 10:00 and 10:45
            // read 10:00 and 11:00, and a start roughly at the current time shows the now text
            // instead.
            DateTime start = startRow.getTime();

            String startText = DateTimeHelpers.isRoughlyNow(start) ?
                    getContext().getString(R.string.now) :
                    start.toString("HH:mm");

            startRow.setTitle(getContext().getString(R.string.my_reservation_time, startText,
                    endRow.getTime().plusMinutes(MINUTE_STEP).toString("HH:mm")));

            if (emit) {
                findSelectionRange();
            }
        } else {
            // Both branches notify the listener when emit is set, so a cleared selection also
            // reports nulls.
            if (emit) {
                findSelectionRange();
            }
        }
    }

    @Override
    public void onRowSelected(FutureReservationCalendarRow newRow) {
        FutureReservationCalendarRow temp1, temp2;

        // Stretching measures minutes between the two row start times, one step short of the slot
        // length. With minimumLength 30, a maximum of 90 and start 10:00, rows 10:15 to 11:15 are
        // accepted and 11:30 (90 > 75) is ignored. Requires a current startRow.
        if (!slotDragging) {
            int length =  newRow.getTime().getMinuteOfDay() - startRow.getTime().getMinuteOfDay();
            if (length >= minimumLength - MINUTE_STEP &&
                    length <= getMaxReservationLength() - MINUTE_STEP) {
                endRow = newRow;
                highlightSelected(false);
            }
        } else {
            // Dragging shifts the picked block by the rows the finger moved: with dragIndex 12,
            // block 10–13 and the finger on row 14, diff is −2 and the block becomes 12–15.
            int newDragIndex = indexOfChild(newRow);
            int diff = dragIndex - newDragIndex;

            // If the shifted end would pass the last row, the start stays where it was and the end
            // is pinned to the last row.
            if (endIndex - diff > getChildCount() - 1) {
                temp1 = (FutureReservationCalendarRow) getChildAt(startIndex);
                temp2 = (FutureReservationCalendarRow) getChildAt(getChildCount() - 1);
            } else {
                temp1 = (FutureReservationCalendarRow) getChildAt(startIndex - diff);
                temp2 = (FutureReservationCalendarRow) getChildAt(endIndex - diff);
            }

            // The move is accepted when neither new edge row is reserved; otherwise the selection
            // and drag anchor stay as they were.
            if ((temp1 == null || !temp1.isReserved()) &&
                (temp2 == null || !temp2.isReserved())) {
                startIndex = indexOfChild(temp1);
                endIndex = indexOfChild(temp2);

                dragIndex = newDragIndex;

                startRow = temp1;
                endRow = temp2;

                highlightSelected(false);
            }
        }
    }

    @Override
    public void onSelectionDone(FutureReservationCalendarRow row) {
        // Finishing a drag clears the drag state. In both modes the end row gets the handle back
        // and the listener receives the final range, so endRow must be set here.
        if (slotDragging) {
            slotDragging = false;

            dragIndex = -1;
            startIndex = -1;
            endIndex = -1;
        }

        endRow.setDragHandle(true);

        findSelectionRange();
    }

    /**
     * Records the first and last picked rows. A single picked row gives equal indexes.
     */
    @Override
    public void onSlotDragStarted(FutureReservationCalendarRow row) {
        slotDragging = true;

        // The row under the finger is the anchor that onRowSelected measures each move from.
        dragIndex = indexOfChild(row);

        startIndex = -1;
        endIndex = -1;

        for (int i = 0; i < getChildCount(); ++i) {
            if (((FutureReservationCalendarRow) getChildAt(i)).isPicked()) {
                if (startIndex == -1) {
                    startIndex = i;
                }
                endIndex = i;
            }
        }

        ClipData.Item item = new ClipData.Item("-");
        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};

        ClipData dragData = new ClipData("-", clipDescription, item);
        // startDrag needs ClipData, but the selection itself lives in the index fields above.
        View.DragShadowBuilder myShadow = new MyDragShadowBuilder();

        startDrag(dragData, myShadow, null, 0);
    }

    /**
     * Built without a view and sized 1×1 with the touch point at its corner, so no visible shadow
     * follows the finger and only the rows' picked state shows the move.
     */
    public class MyDragShadowBuilder extends View.DragShadowBuilder {

        @Override
        public void onProvideShadowMetrics (Point outShadowSize, Point outShadowTouchPoint) {
            outShadowSize.set(1, 1);
            outShadowTouchPoint.set(0, 0);
        }

    }

    /**
     * Reports the end as the end row's time plus one step, the exclusive end: rows 10:00 and 10:45
     * give 10:00 to 11:00. If either row is missing, it reports nulls.
     */
    private void findSelectionRange() {
        if (startRow != null && endRow != null) {
            listener.onReservationTimesChanged(startRow.getTime(), endRow.getTime().plusMinutes(MINUTE_STEP));
        } else {
            listener.onReservationTimesChanged(null, null);
        }
    }
}
