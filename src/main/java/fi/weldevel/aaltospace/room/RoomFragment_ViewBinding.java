/*
 * Looks up each view the room screen needs inside a given root view, stores it in the matching
 * RoomFragment field, and connects two buttons to fragment click handlers; unbind undoes all of
 * this. The constructor must run after the layout is inflated, because every lookup is required
 * and fails when an id is absent or has the wrong type. unbind may be called only once. It nulls
 * every view field so the fragment holds no views after its own view is gone.
 */
package fi.weldevel.aaltospace.room;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarWidget;
import fi.weldevel.aaltospace.views.Pill;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class RoomFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which then uses the null as the sign that the bindings were already cleared.
   */
  private RoomFragment target;

  /**
   * Kept only so unbind can take the click listener off this button.
   */
  private View futureReservationButtonView;

  private View openOnMapButtonView;

  public RoomFragment_ViewBinding(final RoomFragment target, View source) {
    this.target = target;

    View view;
    // Each description string names the fragment field, so a missing or wrongly typed view fails
    // with a message that points at that field.
    target.fragmentBase = Utils.findRequiredViewAsType(source, R.id.room_fragment_base, "field 'fragmentBase'", LinearLayout.class);
    target.facilityName = Utils.findRequiredViewAsType(source, R.id.roomName, "field 'facilityName'", TextView.class);
    target.facilityId = Utils.findRequiredViewAsType(source, R.id.facility_id, "field 'facilityId'", TextView.class);
    target.capacityWrapper = Utils.findRequiredView(source, R.id.capacity_wrapper, "field 'capacityWrapper'");
    target.capacity = Utils.findRequiredViewAsType(source, R.id.capacity, "field 'capacity'", TextView.class);
    target.freeSeatsWrapper = Utils.findRequiredViewAsType(source, R.id.free_seats_wrapper, "field 'freeSeatsWrapper'", LinearLayout.class);
    target.freeSeats = Utils.findRequiredViewAsType(source, R.id.free_seats, "field 'freeSeats'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.roomImage, "field 'image'", ImageView.class);
    // This view backs both a field and a click handler. It is looked up once as a plain View, then
    // cast for the field and reused for the listener.
    view = Utils.findRequiredView(source, R.id.make_future_reservation_button, "field 'reservationButtonFuture' and method 'onFutureReservationClicked'");
    target.reservationButtonFuture = Utils.castView(view, R.id.make_future_reservation_button, "field 'reservationButtonFuture'", AppCompatButton.class);
    futureReservationButtonView = view;
    // The debouncing listener ignores further clicks until the main thread has re-enabled it, so a
    // quick double tap usually reaches onFutureReservationClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFutureReservationClicked();
      }
    });
    target.reservationCalendarWidget = Utils.findRequiredViewAsType(source, R.id.reservation_calendar, "field 'reservationCalendarWidget'", ReservationCalendarWidget.class);
    target.calendarTitle = Utils.findRequiredViewAsType(source, R.id.calendar_title, "field 'calendarTitle'", TextView.class);
    target.ratingBar = Utils.findRequiredViewAsType(source, R.id.rating_bar, "field 'ratingBar'", MaterialRatingBar.class);
    target.averageRatingBar = Utils.findRequiredViewAsType(source, R.id.avg_rating, "field 'averageRatingBar'", MaterialRatingBar.class);
    target.ratingText = Utils.findRequiredViewAsType(source, R.id.rating_text, "field 'ratingText'", TextView.class);
    target.additionalInfo = Utils.findRequiredViewAsType(source, R.id.additional_information, "field 'additionalInfo'", TextView.class);
    target.reservationUIWrapper = Utils.findRequiredView(source, R.id.reservation_ui_wrapper, "field 'reservationUIWrapper'");
    target.spaceCannotBeReservedMessage = Utils.findRequiredViewAsType(source, R.id.spaceCannotBeReserved, "field 'spaceCannotBeReservedMessage'", TextView.class);
    target.favoriteButton = Utils.findRequiredViewAsType(source, R.id.favorite, "field 'favoriteButton'", AppCompatImageButton.class);
    target.boardIndicator = Utils.findRequiredViewAsType(source, R.id.boardIndicator, "field 'boardIndicator'", TextView.class);
    target.screenIndicator = Utils.findRequiredViewAsType(source, R.id.screenIndicator, "field 'screenIndicator'", TextView.class);
    target.speakersIndicator = Utils.findRequiredViewAsType(source, R.id.speakersIndicator, "field 'speakersIndicator'", TextView.class);
    target.pill = Utils.findRequiredViewAsType(source, R.id.availabilityPill, "field 'pill'", Pill.class);
    target.timePill = Utils.findRequiredViewAsType(source, R.id.timePill, "field 'timePill'", Pill.class);
    // The map button has no fragment field; it is looked up only to attach its click handler.
    view = Utils.findRequiredView(source, R.id.openOnMapButton, "method 'onOpenOnMapButtonClicked'");
    openOnMapButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenOnMapButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    RoomFragment target = this.target;
    // A second call throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the guard above trips on any later call even if a step below
    // throws.
    this.target = null;

    target.fragmentBase = null;
    target.facilityName = null;
    target.facilityId = null;
    target.capacityWrapper = null;
    target.capacity = null;
    target.freeSeatsWrapper = null;
    target.freeSeats = null;
    target.image = null;
    target.reservationButtonFuture = null;
    target.reservationCalendarWidget = null;
    target.calendarTitle = null;
    target.ratingBar = null;
    target.averageRatingBar = null;
    target.ratingText = null;
    target.additionalInfo = null;
    target.reservationUIWrapper = null;
    target.spaceCannotBeReservedMessage = null;
    target.favoriteButton = null;
    target.boardIndicator = null;
    target.screenIndicator = null;
    target.speakersIndicator = null;
    target.pill = null;
    target.timePill = null;

    // The anonymous listeners capture the fragment, so removing them keeps these views from
    // holding a reference to it.
    futureReservationButtonView.setOnClickListener(null);
    futureReservationButtonView = null;
    openOnMapButtonView.setOnClickListener(null);
    openOnMapButtonView = null;
  }
}
