/*
 * Runs the building search screen. Text is sent to the presenter on each change and on submit, the
 * presenter returns the matching buildings, and the adapter shows them. Tapping a building, or its
 * map button, ends the screen with RESULT_OK and puts the building under one of two extra keys, so
 * the caller can tell a plain pick from a map request. The toolbar's home button ends it with
 * RESULT_CANCELED. Dependencies come from the app component extended with a SearchModule.
 */
package fi.weldevel.aaltospace.search.buildings;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.buildings.BuildingsAdapter;
import fi.weldevel.aaltospace.buildings.BuildingsClickListener;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.search.SearchModule;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class BuildingsSearchActivity extends MvpActivity<BuildingsSearchActivityView, BuildingsSearchPresenter> implements BuildingsSearchActivityView, SearchView.OnQueryTextListener {
    private static final String TAG = BuildingsSearchActivity.class.getCanonicalName();
    /**
     * createPresenter returns this field, so injection must finish before the base class asks for
     * a presenter.
     */
    @Inject
    BuildingsSearchPresenter presenter;
    @Inject
    Picasso picasso;
    @BindView(R.id.search_view)
    SearchView searchView;
    @BindView(R.id.result_list)
    RecyclerView resultList;
    @BindView(R.id.no_search_results)
    TextView noSearchResults;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private BuildingsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the presenter field is already set when the base class
        // calls createPresenter.
        injectDeps();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_building_search);
        // Must follow setContentView so the ids resolve; the init calls that follow use the bound
        // views.
        ButterKnife.bind(this);
        initToolbar();
        initSearchView();
        initAdapter();
    }

    private void injectDeps() {
        SearchModule searchModule = new SearchModule(null);
        SpaceApplication.getAppComponent(getApplicationContext())
                .plus(searchModule)
                .inject(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_gray_24dp);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void initSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the search view to the searchable configuration registered for this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        // Keeps the field expanded so the focus request below can open it for typing right away.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
    }

    private void initAdapter() {
        // Starts empty; rows appear only once the first query reaches onBuildings.
        adapter = new BuildingsAdapter(getApplicationContext(),  new ArrayList<>(), picasso, new BuildingsClickListener() {
            @Override
            public void onBuildingClicked(Building building) {
                Intent intent = new Intent();
                intent.putExtra("SEARCH_RESULT_BUILDING", building);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onMapButtonClicked(Building building) {
                Intent intent = new Intent();
                intent.putExtra("MAP_SEARCH_RESULT_BUILDING", building);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Not consumed here: the result is set and finish is called, and then the superclass also
        // handles the item.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting runs the same search as typing. Returning true stops the search view's
        // default submit handling.
        presenter.queryStringChanged(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        presenter.queryStringChanged(newText);
        return true;
    }

    @Override
    public BuildingsSearchPresenter createPresenter() {
        return presenter;
    }

    @Override
    public void onBuildings(List<Building> searchedBuildings) {
        // The whole list is replaced and redrawn, because no per-item change information is
        // available.
        adapter.setBuildings(searchedBuildings);
        adapter.notifyDataSetChanged();
    }
}
