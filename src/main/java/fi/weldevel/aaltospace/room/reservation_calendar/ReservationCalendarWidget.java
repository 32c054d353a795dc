/*
 * Renders a table of reservations grouped by day, with a date separator before each day's rows,
 * and switches between loading, content and error views. Construction injects the presenter
 * through the application component's subcomponent and then inflates the wrapper layout. The child
 * views are bound in onFinishInflate. The presenter's load feeds setData, which rebuilds the table
 * from scratch on each call.
 */
package fi.weldevel.aaltospace.room.reservation_calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.layout.MvpLinearLayout;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.utils.DateTimeHelpers;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class ReservationCalendarWidget extends MvpLinearLayout<ReservationCalendarView,
    ReservationCalendarPresenter> implements ReservationCalendarView {
  private static final String TAG = ReservationCalendarWidget.class.getName();

  public ReservationCalendarWidget(Context context) {
    super(context);
    init();
  }

  public ReservationCalendarWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ReservationCalendarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @BindView(R.id.errorView)
  TextView errorView;
  @BindView(R.id.reservation_calendar_widget_content_view)
  TableLayout contentView;
  @BindView(R.id.reservation_calendar_widget_loading_view)
  View loadingView;

  @Inject
  ReservationCalendarPresenter presenter;

  /**
   * Has to run before the presenter is needed, because createPresenter returns this injected
   * field.
   */
  private void injectDeps() {
    SpaceApplication.getAppComponent(getContext())
        .plus(new ReservationCalendarModule()).inject(this);
  }

  private void init() {
    injectDeps();

    LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.calendar_view_wrapper, this);  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  public void showLoading(boolean pullToRefresh) {
    loadingView.setVisibility(VISIBLE);
    contentView.setVisibility(GONE);
    errorView.setVisibility(GONE);
  }

  @Override
  public void showContent() {
    contentView.setVisibility(VISIBLE);
    errorView.setVisibility(GONE);
    loadingView.setVisibility(GONE);
  }

  @Override
  public void showError(Throwable e, boolean pullToRefresh) {
    Log.d(TAG, "showError:  " + e);
  }

  @Override
  public void setData(List<Reservation> data) {
    // Clears the old rows so that each call replaces the whole table.
    contentView.removeAllViews();

    // Sorts the caller's list in place by Reservation's natural order; the separator check below
    // depends on that ascending order.
    Collections.sort(data);

    for (Reservation reservation : data) {
      TableRow row = null;
      Calendar reservationCalendar = Calendar.getInstance();
      reservationCalendar.setTimeInMillis(reservation.getStarts().getTime());
      Calendar prevCalendar = Calendar.getInstance();
      int idx = data.indexOf(reservation);
      if (idx == 0) {
        row = renderSeparator(reservation);
      } else {
        prevCalendar.setTimeInMillis(data.get(--idx).getStarts().getTime());
        // A separator goes before the first reservation and before any start on a later day: for
        // starts Mon 10:00, Mon 14:00 and Tue 09:00, separators come before the first and third
        // rows. The year check covers day of year dropping back at New Year.
        if (reservationCalendar.get(Calendar.YEAR) != prevCalendar.get(Calendar.YEAR)
            || reservationCalendar.get(Calendar.DAY_OF_YEAR) > prevCalendar.get(Calendar.DAY_OF_YEAR)) {
          row = renderSeparator(reservation);
        }
      }
      if (row != null) {
        contentView.addView(row);
      }

      // The time text of an ongoing reservation is drawn in the primary color.
      boolean isSelected = reservation.isOngoing();

      row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.reservation_row, contentView, false);
      TextView reservationTimeView = (TextView) row.findViewById(R.id.reservation_time);
      TextView reservationTypeView = (TextView) row.findViewById(R.id.reservation_type);
      if (isSelected) {
        reservationTimeView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
      }
      String title;
      // An empty title falls back to the generic reserved string.
      if (reservation.getTitle().length() == 0) {
        title = getContext().getString(R.string.reserved);
      } else {
        title = reservation.getTitle();
      }

      String start = DateTimeHelpers.TIME_FORMATTER.format(reservation.getStarts());
      String end = DateTimeHelpers.TIME_FORMATTER.format(reservation.getEnds());

      reservationTimeView.setText(getReservationTimeString(reservation));
      reservationTypeView.setText(title);

      // The accessibility description is built from the formatted start, the end and the displayed
      // title.
      row.setContentDescription(getContext().getString(
          R.string.content_description_reservation_calendar_row,
          start,
          end,
          title
      ));
      contentView.addView(row);
    }
  }

  /**
   * Joins the formatted start and end with an en dash.
   */
  private String getReservationTimeString(Reservation reservation) {
    String start = DateTimeHelpers.TIME_FORMATTER.format(reservation.getStarts());
    String end = DateTimeHelpers.TIME_FORMATTER.format(reservation.getEnds());
    return start + " \u2013 " + end;
  }

  private TableRow renderSeparator(Reservation reservation) {
    TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.reservation_separator_row, contentView, false);
    TextView headerView = (TextView) row.findViewById(R.id.separator_date);
    // The header reads the today string when the reservation starts today and the day-and-year
    // format of its start otherwise.
    headerView.setText(
        DateUtils.isToday(reservation.getStarts().getTime()) ?
            getContext().getString(R.string.today):
            DateTimeHelpers.DAY_AND_YEAR_FORMATTER.format(reservation.getStarts()));
    return row;
  }

  @Override
  public ReservationCalendarPresenter createPresenter() {
    return presenter;
  }

  @Override
  public void loadData(boolean pullToRefresh) {
  }
}
