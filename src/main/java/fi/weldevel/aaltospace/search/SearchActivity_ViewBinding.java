/*
 * Finds each of SearchActivity's fourteen annotated views by id under a root view and stores it in
 * the matching field; unbind sets all fourteen back to null. The one-argument constructor uses the
 * window's decor view as root, so the content view must already be set.
 */
package fi.weldevel.aaltospace.search;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  public SearchActivity_ViewBinding(SearchActivity target) {
    // The decor view contains the content view set by setContentView, so any id in the layout can
    // be found from it.
    this(target, target.getWindow().getDecorView());
  }

  public SearchActivity_ViewBinding(SearchActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is absent or the view has the
    // wrong type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
    target.resultList = Utils.findRequiredViewAsType(source, R.id.result_list, "field 'resultList'", RecyclerView.class);
    target.noSearchResults = Utils.findRequiredViewAsType(source, R.id.layout_search_no_results, "field 'noSearchResults'", TextView.class);
    target.filterSwitch = Utils.findRequiredViewAsType(source, R.id.filter_reservable_switch, "field 'filterSwitch'", SwitchCompat.class);
    target.prereservableFilterSwitch = Utils.findRequiredViewAsType(source, R.id.filter_prereservable_switch, "field 'prereservableFilterSwitch'", SwitchCompat.class);
    target.facilityTypeGroup = Utils.findRequiredViewAsType(source, R.id.facility_type_group, "field 'facilityTypeGroup'", RadioGroup.class);
    target.screenCheckbox = Utils.findRequiredViewAsType(source, R.id.screen_checkbox, "field 'screenCheckbox'", AppCompatCheckBox.class);
    target.speakersCheckbox = Utils.findRequiredViewAsType(source, R.id.speakers_checkbox, "field 'speakersCheckbox'", AppCompatCheckBox.class);
    target.boardCheckbox = Utils.findRequiredViewAsType(source, R.id.board_checkbox, "field 'boardCheckbox'", AppCompatCheckBox.class);
    // refinedSearchWrapper and loadingView are plain View fields, so no type check is needed.
    target.refinedSearchWrapper = Utils.findRequiredView(source, R.id.refined_search_wrapper, "field 'refinedSearchWrapper'");
    target.resultContainer = Utils.findRequiredViewAsType(source, R.id.result_container, "field 'resultContainer'", LinearLayout.class);
    target.personsSeekbar = Utils.findRequiredViewAsType(source, R.id.person_amount, "field 'personsSeekbar'", DiscreteSeekBar.class);
    target.loadingView = Utils.findRequiredView(source, R.id.progressbar, "field 'loadingView'");
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the references lets the views be released once the activity no longer needs them.
    target.toolbar = null;
    target.searchView = null;
    target.resultList = null;
    target.noSearchResults = null;
    target.filterSwitch = null;
    target.prereservableFilterSwitch = null;
    target.facilityTypeGroup = null;
    target.screenCheckbox = null;
    target.speakersCheckbox = null;
    target.boardCheckbox = null;
    target.refinedSearchWrapper = null;
    target.resultContainer = null;
    target.personsSeekbar = null;
    target.loadingView = null;
  }
}
