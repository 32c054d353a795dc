/*
 * Looks up views by id in an inflated layout and stores seventeen of them on the map fragment's
 * fields, then clears those fields again on unbind. The constructor looks up each id under source
 * and casts the view to the field's declared type. Butterknife's findRequiredViewAsType throws if
 * the id is missing or the view has the wrong type, and the quoted field description appears in
 * that error. The binding keeps the fragment until unbind(), which nulls every bound field and
 * drops its own reference, so a second unbind() fails.
 */
package fi.weldevel.aaltospace.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrelio.sdk.maps.FenrelioMapView;

import fi.weldevel.aaltospace.R;

public class FenrelioMapFragment_ViewBinding implements Unbinder {
  /**
   * Stays set from construction until unbind(); null means the bindings have already been cleared.
   */
  private FenrelioMapFragment target;

  public FenrelioMapFragment_ViewBinding(FenrelioMapFragment target, View source) {
    this.target = target;

    // All lookups search only under source, so each id has to be in the layout that was inflated
    // for this fragment.
    target.mapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", FenrelioMapView.class);
    target.fragmentBase = Utils.findRequiredViewAsType(source, R.id.map_fragment_base, "field 'fragmentBase'", FrameLayout.class);
    target.nearbyFacilitiesList = Utils.findRequiredViewAsType(source, R.id.nearbyFacilitiesList, "field 'nearbyFacilitiesList'", RecyclerView.class);
    target.spacer = Utils.findRequiredViewAsType(source, R.id.map_spacer, "field 'spacer'", LinearLayout.class);
    target.loadingIndicator = Utils.findRequiredViewAsType(source, R.id.loading_indicator, "field 'loadingIndicator'", ContentLoadingProgressBar.class);
    target.directionsButton = Utils.findRequiredViewAsType(source, R.id.directionsButton, "field 'directionsButton'", AppCompatButton.class);
    target.closeDirectionsButtonCross = Utils.findRequiredViewAsType(source, R.id.closeDirectionsButtonCross, "field 'closeDirectionsButtonCross'", ImageButton.class);
    // The bw* fields are bound to door_* ids, so the field names and the layout ids differ for the
    // whole door card group.
    target.bwErrorMessage = Utils.findRequiredViewAsType(source, R.id.door_error_message, "field 'bwErrorMessage'", TextView.class);
    target.bwErrorContainer = Utils.findRequiredViewAsType(source, R.id.door_error_container, "field 'bwErrorContainer'", ViewGroup.class);
    target.bwCardContainer = Utils.findRequiredViewAsType(source, R.id.door_card_container, "field 'bwCardContainer'", ViewGroup.class);
    target.bwCardBackground = Utils.findRequiredViewAsType(source, R.id.door_card_background, "field 'bwCardBackground'", ViewGroup.class);
    target.bwCardLoadingIndicator = Utils.findRequiredViewAsType(source, R.id.door_card_loading_indicator, "field 'bwCardLoadingIndicator'", ContentLoadingProgressBar.class);
    target.bwCardDoorStatusImageView = Utils.findRequiredViewAsType(source, R.id.door_card_icon, "field 'bwCardDoorStatusImageView'", ImageView.class);
    target.bwCardDoorStatusTextView = Utils.findRequiredViewAsType(source, R.id.door_card_status, "field 'bwCardDoorStatusTextView'", TextView.class);
    target.bwCardDoorName = Utils.findRequiredViewAsType(source, R.id.door_card_name, "field 'bwCardDoorName'", TextView.class);
    target.bwCardOpenDoor = Utils.findRequiredViewAsType(source, R.id.door_card_open_button, "field 'bwCardOpenDoor'", AppCompatButton.class);
    target.bwCardDirections = Utils.findRequiredViewAsType(source, R.id.door_card_directions_button, "field 'bwCardDirections'", AppCompatButton.class);
  }

  @Override
  public void unbind() {
    FenrelioMapFragment target = this.target;
    // Guards against a second unbind() with IllegalStateException, not a silent no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first makes any later unbind() hit the guard above, even if the field
    // resets below are interrupted.
    this.target = null;

    // Nulling the fields stops the fragment holding on to views of a torn-down hierarchy; code
    // that reads these fields after unbind() gets null.
    target.mapView = null;
    target.fragmentBase = null;
    target.nearbyFacilitiesList = null;
    target.spacer = null;
    target.loadingIndicator = null;
    target.directionsButton = null;
    target.closeDirectionsButtonCross = null;
    target.bwErrorMessage = null;
    target.bwErrorContainer = null;
    target.bwCardContainer = null;
    target.bwCardBackground = null;
    target.bwCardLoadingIndicator = null;
    target.bwCardDoorStatusImageView = null;
    target.bwCardDoorStatusTextView = null;
    target.bwCardDoorName = null;
    target.bwCardOpenDoor = null;
    target.bwCardDirections = null;
  }
}
