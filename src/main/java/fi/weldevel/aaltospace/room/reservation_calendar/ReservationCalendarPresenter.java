/*
 * Pushes a reservation list into the attached calendar view and moves that view from loading to
 * content; attachView and detachView only hand off to the base class.
 */
package fi.weldevel.aaltospace.room.reservation_calendar;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import fi.weldevel.aaltospace.models.Reservation;

import java.util.List;

public class ReservationCalendarPresenter extends MvpBasePresenter<ReservationCalendarView> {
  @SuppressWarnings("unused")
  private static final String TAG = ReservationCalendarPresenter.class.getName();

  @Override
  public void attachView(ReservationCalendarView view) {
    super.attachView(view);
  }

  @Override
  public void detachView(boolean retainInstance) {
    super.detachView(retainInstance);
  }

  public void load(List<Reservation> data) {
    // Nothing happens when no view is attached, so the list is discarded, not kept for later.
    ifViewAttached(view -> {
      view.showLoading(false);
      view.setData(data);
      view.showContent();
    });
  }
}
