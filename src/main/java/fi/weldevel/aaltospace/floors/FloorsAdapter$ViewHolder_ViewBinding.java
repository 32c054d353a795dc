/*
 * Binds the six views of a floor card layout into the fields of a FloorsAdapter.ViewHolder, and
 * clears them again. The constructor looks up each view by id in the given source view. If a view
 * is missing or has the wrong type, it fails with an exception that names the field. unbind nulls
 * the same fields and may run only once per binding.
 */
package fi.weldevel.aaltospace.floors;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class FloorsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FloorsAdapter.ViewHolder target;

  public FloorsAdapter$ViewHolder_ViewBinding(FloorsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredView(source, R.id.floor_card, "field 'rootView'");
    target.floorName = Utils.findRequiredViewAsType(source, R.id.floor_name, "field 'floorName'", TextView.class);
    target.floorImage = Utils.findRequiredViewAsType(source, R.id.floor_image, "field 'floorImage'", ImageView.class);
    target.floorLegend = Utils.findRequiredViewAsType(source, R.id.floor_legend, "field 'floorLegend'", TextView.class);
    target.floorQuantity = Utils.findRequiredViewAsType(source, R.id.floor_quantity_text, "field 'floorQuantity'", TextView.class);
    target.openMapButton = Utils.findRequiredViewAsType(source, R.id.open_map_button, "field 'openMapButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    FloorsAdapter.ViewHolder target = this.target;
    // A second unbind call throws instead of repeating the work, because target is set to null
    // below, before the fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.floorName = null;
    target.floorImage = null;
    target.floorLegend = null;
    target.floorQuantity = null;
    target.openMapButton = null;
  }
}
