/*
 * Search screen that turns query text, two reservability switches and refined filters (person
 * count, facility type, screen, speakers, board) into calls on the injected presenter, which
 * answers through onSearchResults, setLoading and onResultIntent. Dagger injection runs before
 * super.onCreate, so createPresenter can return the injected presenter. Each filter listener first
 * hides the keyboard, then reports its single change. The refined filter panel opens from a button
 * added into the SearchView's own layout and closes whenever the query changes or is submitted. A
 * chosen result ends the activity with RESULT_OK and the presenter's intent; toolbar back ends it
 * with RESULT_CANCELED.
 */
package fi.weldevel.aaltospace.search;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.FacilityFeature;
import fi.weldevel.aaltospace.models.SearchResult;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Activity for showing search view
 * Searches through buildings and their PoI:s
 * Filters results by reservability and facility features
 */
public class SearchActivity extends MvpActivity<SearchActivityView, SearchPresenter>
        implements SearchActivityView, SearchView.OnQueryTextListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = SearchActivity.class.getCanonicalName();
    /**
     * Intent extra keys read in onCreate and initSearchView: two booleans for the initial switch
     * states and a parcelable Building.
     */
    public static final String RESERVABLE = "RESERVABLE";
    public static final String PRERESERVABLE = "PRERESERVABLE";
    public static final String BUILDING = "BUILDING";

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.search_view)
    SearchView searchView;
    @BindView(R.id.result_list)
    RecyclerView resultList;
    @BindView(R.id.layout_search_no_results)
    TextView noSearchResults;

    @BindView(R.id.filter_reservable_switch)
    SwitchCompat filterSwitch;

    @BindView(R.id.filter_prereservable_switch)
    SwitchCompat prereservableFilterSwitch;

    @BindView(R.id.facility_type_group)
    RadioGroup facilityTypeGroup;

    @BindView(R.id.screen_checkbox)
    AppCompatCheckBox screenCheckbox;

    @BindView(R.id.speakers_checkbox)
    AppCompatCheckBox speakersCheckbox;

    @BindView(R.id.board_checkbox)
    AppCompatCheckBox boardCheckbox;

    @BindView(R.id.refined_search_wrapper)
    View refinedSearchWrapper;

    @BindView(R.id.result_container)
    LinearLayout resultContainer;

    @BindView(R.id.person_amount)
    DiscreteSeekBar personsSeekbar;

    @BindView(R.id.progressbar)
    View loadingView;

    @Inject Picasso picasso;

    private SearchResultAdapter adapter;

    @Inject
    DataStore dataStore;

    @Inject
    SearchPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a BUILDING extra the module is built with a null building.
        Building building = getIntent().getParcelableExtra(BUILDING);
        boolean reservable = getIntent().getBooleanExtra(RESERVABLE, false);
        boolean prereservable = getIntent().getBooleanExtra(PRERESERVABLE, false);

        if (building != null) injectDeps(building, reservable, prereservable);
        else injectDeps(reservable, prereservable);

        // Must follow injection: MvpActivity's onCreate asks createPresenter for the presenter,
        // which is the injected field.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Needs setContentView first, since the views are found from the window's decor view.
        ButterKnife.bind(this);

        initToolbar();
        // Sets the switches from the intent before attaching their listeners, so the initial state
        // triggers no presenter call.
        initSearchView();
        initAdapter();

        initSearchFilters();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    // Initializes toolbar with style
    private void initToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_gray_24dp);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Hide the title
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    // Attaches change listeners to the filter controls under refined search wrapper
    private void initSearchFilters() {

        // Requires resultContainer to have a LayoutTransition from the layout, or this call fails
        // on null; CHANGING animates size changes when the refined panel toggles.
        resultContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        personsSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Also fires for programmatic changes, since fromUser is not checked.
                hideKeyboard(searchView);
                presenter.onPersonsAmountChanged(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        facilityTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                hideKeyboard(searchView);
                // checkedId is the chosen radio button's view id, or -1 when the selection is
                // cleared.
                presenter.onFacilityTypeFilterChanged(checkedId);
            }
        });

        screenCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard(searchView);
                presenter.onFeatureFilterChanged(FacilityFeature.SCREEN, isChecked);
            }
        });

        speakersCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard(searchView);
                presenter.onFeatureFilterChanged(FacilityFeature.SPEAKERS, isChecked);
            }
        });

        boardCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard(searchView);
                presenter.onFeatureFilterChanged(FacilityFeature.BOARD, isChecked);
            }
        });
    }

    // Initializes search view. Adds filter button to view, attaches listeners for switches
    private void initSearchView() {

        boolean reservable = getIntent().getBooleanExtra(RESERVABLE, false);
        boolean prereservable = getIntent().getBooleanExtra(PRERESERVABLE, false);

        filterSwitch.setChecked(reservable);
        prereservableFilterSwitch.setChecked(prereservable);

        // 50dp to pixels
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getBaseContext(), R.style.Widget_AppCompat_Button_Borderless);
        // The theme wrapper and defStyleAttr 0 take the button's look from the borderless button
        // style.
        ImageButton imageButton = new ImageButton(contextThemeWrapper, null, 0);
        imageButton.setLayoutParams(new LinearLayoutCompat.LayoutParams(pixels, pixels));
        imageButton.setImageResource(R.drawable.ic_filter);

        // Assumes the SearchView's first child is a LinearLayout; the button is appended at the
        // end of that row.
        LinearLayout searchLinearLayout = (LinearLayout) searchView.getChildAt(0);
        searchLinearLayout.addView(imageButton);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        // Keeps the query field expanded instead of collapsed to an icon, and focuses it.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();

        filterSwitch.setOnCheckedChangeListener(this);
        // Re-runs the search with the current query and reservable switch, passing the new
        // prereservable state.
        prereservableFilterSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                presenter.onQueryStringChanged(searchView.getQuery().toString(), filterSwitch.isChecked(), isChecked));

        imageButton.setOnClickListener(view -> {
            hideKeyboard(searchView);
            // Toggles the refined filter panel between shown and gone.
            if (refinedSearchWrapper.getVisibility() == View.GONE) {
                refinedSearchWrapper.setVisibility(View.VISIBLE);
            } else {
                refinedSearchWrapper.setVisibility(View.GONE);
            }
        });
    }

    // If toolbar back button pressed, activity returns default result.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar navigation arrow arrives as android.R.id.home.
        if (item.getItemId() == android.R.id.home) {
            // Return default result on back button click
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // Initializes recyclerview
    private void initAdapter() {
        // Starts with an empty list; results arrive through onSearchResults.
        adapter = new SearchResultAdapter(this, new ArrayList<>(), picasso, presenter, presenter);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(adapter);
    }

    @Override
    public SearchPresenter createPresenter() {
        // Returns the injected presenter, so no new instance is built here.
        return presenter;
    }

    private void injectDeps(Building building, boolean reservable, boolean prereservable) {
        // Creates a search subcomponent from the app component for this activity and fills its
        // injected fields.
        SpaceApplication
                .getAppComponent(getApplicationContext())
                .plus(new SearchModule(building, reservable, prereservable))
                .inject(this);
    }

    private void injectDeps(boolean reservable, boolean prereservable) {
        SpaceApplication
                .getAppComponent(getApplicationContext())
                .plus(new SearchModule(null, reservable, prereservable))
                .inject(this);
    }

    // SearchView.OnQueryTextListener
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled, so the SearchView launches no search intent
        // of its own.
        presenter.onQueryStringChanged(query, filterSwitch.isChecked(), prereservableFilterSwitch.isChecked());
        searchView.clearFocus();
        refinedSearchWrapper.setVisibility(View.GONE);
        return true;
    }

    // SearchView.OnQueryTextListener
    @Override
    public boolean onQueryTextChange(String newText) {
        // Fires on every edit, including clearing the field, each time with the current switch
        // states.
        presenter.onQueryStringChanged(newText, filterSwitch.isChecked(), prereservableFilterSwitch.isChecked());
        refinedSearchWrapper.setVisibility(View.GONE);
        return false;
    }

    /* Result view methods */

    // Filter recyclerview with presenters filtered search results
    @Override
    public void onSearchResults(List<SearchResult> searchResults, SearchFilter filter) {
        // Replaces the whole list and redraws all rows.
        adapter.setSearchResults(searchResults);
        adapter.notifyDataSetChanged();

        // An empty result list shows the no-results text instead.
        if (adapter.getItemCount() == 0) {
            noSearchResults.setVisibility(View.VISIBLE);
        } else {
            noSearchResults.setVisibility(View.GONE);
        }

        // Sync reservable switches with the filter
        filterSwitch.setChecked(filter.getSearchFromReservable());
        prereservableFilterSwitch.setChecked(filter.getSearchFromPrereservable());
    }

    // Shows or hides view that is used as progress bar
    @Override
    public void setLoading(boolean isLoading) {
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    // Tells parent activity that search was successful and to proceed with result
    @Override
    public void onResultIntent(Intent data) {
        // The activity that started this screen for a result receives RESULT_OK with data.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    // When reservable switch changes
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Listener for the reservable switch only; the prereservable switch uses its own lambda.
        presenter.onQueryStringChanged(searchView.getQuery().toString(), isChecked, prereservableFilterSwitch.isChecked());
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs a view attached to the window so its token is valid; flags 0 means no special hide
        // behavior.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
