/*
 * Attaches the six views of a building list row to the matching ViewHolder fields, and detaches
 * them again on unbind. ButterKnife.bind finds this class by the holder's binary name,
 * BuildingsAdapter$ViewHolder, plus "_ViewBinding", so the two names must stay in step.
 */
package fi.weldevel.aaltospace.buildings;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class BuildingsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BuildingsAdapter.ViewHolder target;

  public BuildingsAdapter$ViewHolder_ViewBinding(BuildingsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException naming the quoted field when the id is absent from
    // the row layout or the view has another type.
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.address = Utils.findRequiredViewAsType(source, R.id.address, "field 'address'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.list_item_image, "field 'imageView'", ImageView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.info_btn, "field 'button'", ImageButton.class);
    target.todayHours = Utils.findRequiredViewAsType(source, R.id.today_hours, "field 'todayHours'", TextView.class);
    target.tomorrowHours = Utils.findRequiredViewAsType(source, R.id.tomorrow_hours, "field 'tomorrowHours'", TextView.class);
  }

  @Override
  public void unbind() {
    BuildingsAdapter.ViewHolder target = this.target;
    // A second unbind throws here, because target is nulled before the fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.address = null;
    target.imageView = null;
    target.button = null;
    target.todayHours = null;
    target.tomorrowHours = null;
  }
}
