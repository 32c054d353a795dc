/*
 * Binds the widget's table, error text and loading views by id and clears them again. The
 * one-argument constructor searches the widget itself, and the two-argument form searches a given
 * source view. The findRequired lookups throw when a view is missing or has the wrong type. unbind
 * nulls the three fields and throws IllegalStateException on a second call, because it clears the
 * target reference first.
 */
package fi.weldevel.aaltospace.room.reservation_calendar;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class ReservationCalendarWidget_ViewBinding implements Unbinder {
  private ReservationCalendarWidget target;

  public ReservationCalendarWidget_ViewBinding(ReservationCalendarWidget target) {
    this(target, target);
  }

  public ReservationCalendarWidget_ViewBinding(ReservationCalendarWidget target, View source) {
    this.target = target;

    target.contentView = Utils.findRequiredViewAsType(source, R.id.reservation_calendar_widget_content_view, "field 'contentView'", TableLayout.class);
    target.errorView = Utils.findRequiredViewAsType(source, R.id.errorView, "field 'errorView'", TextView.class);
    target.loadingView = Utils.findRequiredView(source, R.id.reservation_calendar_widget_loading_view, "field 'loadingView'");
  }

  @Override
  public void unbind() {
    ReservationCalendarWidget target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentView = null;
    target.errorView = null;
    target.loadingView = null;
  }
}
