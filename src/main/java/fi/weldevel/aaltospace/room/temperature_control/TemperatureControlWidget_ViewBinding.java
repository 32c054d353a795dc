/*
 * Wires the widget's five view fields to views found by id in a source view, and clears them on
 * unbind. The one-argument constructor searches the widget itself. Each lookup is required, so
 * binding fails if an id is missing from the inflated layout or has the wrong type. After unbind,
 * target is null and the widget no longer refers to those views.
 */
package fi.weldevel.aaltospace.room.temperature_control;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class TemperatureControlWidget_ViewBinding implements Unbinder {
  private TemperatureControlWidget target;

  public TemperatureControlWidget_ViewBinding(TemperatureControlWidget target) {
    // The widget is both the object being filled and the view hierarchy searched.
    this(target, target);
  }

  public TemperatureControlWidget_ViewBinding(TemperatureControlWidget target, View source) {
    this.target = target;

    target.temperatureRadioGroup = Utils.findRequiredViewAsType(source, R.id.temperature_radio_group, "field 'temperatureRadioGroup'", RadioGroup.class);
    target.ventilationRadioGroup = Utils.findRequiredViewAsType(source, R.id.ventilation_radio_group, "field 'ventilationRadioGroup'", RadioGroup.class);
    target.ratingBar = Utils.findRequiredViewAsType(source, R.id.rating_bar, "field 'ratingBar'", MaterialRatingBar.class);
    target.ratingWrapper = Utils.findRequiredView(source, R.id.rating_wrapper, "field 'ratingWrapper'");
    target.controlsWrapper = Utils.findRequiredView(source, R.id.controls_wrapper, "field 'controlsWrapper'");
  }

  @Override
  public void unbind() {
    TemperatureControlWidget target = this.target;
    // Unbinding works only once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.temperatureRadioGroup = null;
    target.ventilationRadioGroup = null;
    target.ratingBar = null;
    target.ratingWrapper = null;
    target.controlsWrapper = null;
  }
}
