package fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class FutureReservationCalendarRow_ViewBinding implements Unbinder {
  private FutureReservationCalendarRow target;

  @UiThread
  public FutureReservationCalendarRow_ViewBinding(FutureReservationCalendarRow target) {
    this(target, target);
  }

  @UiThread
  public FutureReservationCalendarRow_ViewBinding(FutureReservationCalendarRow target, View source) {
    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.time, "field 'timeView'", TextView.class);
    target.content = Utils.findRequiredView(source, R.id.content, "field 'content'");
    target.dragButton = Utils.findRequiredView(source, R.id.drag_button, "field 'dragButton'");
    target.handle = Utils.findRequiredView(source, R.id.handle, "field 'handle'");
    target.rule = Utils.findRequiredView(source, R.id.rule, "field 'rule'");
  }

  @Override
  @CallSuper
  public void unbind() {
    FutureReservationCalendarRow target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.timeView = null;
    target.content = null;
    target.dragButton = null;
    target.handle = null;
    target.rule = null;
  }
}
