/*
 * Screen that lists the floors of one building, built on Mosby's loading-content-error fragment
 * with a swipe-refresh content view. The Building comes from the fragment arguments and is passed
 * to FloorsModule during injection. The injected presenter fetches floors on every resume and
 * pushes them back through setData. Tapping a floor card opens a FacilitiesFragment for that
 * floor. Tapping the map button goes to the presenter, which calls onMapButtonClicked back with
 * the building so that MainActivity opens the map.
 */
package fi.weldevel.aaltospace.floors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.hannesdorfmann.mosby3.mvp.viewstate.lce.LceViewState;
import com.hannesdorfmann.mosby3.mvp.viewstate.lce.MvpLceViewStateFragment;
import com.hannesdorfmann.mosby3.mvp.viewstate.lce.data.CastedArrayListLceViewState;
import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.Analytics;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.di.modules.FloorsModule;
import fi.weldevel.aaltospace.facilities.FacilitiesFragment;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FloorsFragment extends MvpLceViewStateFragment<SwipeRefreshLayout, List<Floor>, FloorsView, FloorsPresenter> implements FloorsView {

    private static final String TAG = "fi.weldevel.aaltospace.floors.FloorsFragment";
    private static final String BUILDING = "BUILDING";
    private FloorsAdapter adapter;
    @Inject FloorsPresenter presenter;
    @Inject Picasso picasso;

    @BindView(R.id.facility_list) RecyclerView list;

    private Unbinder unbinder;

    /**
     * Use this to create the fragment, because injectDeps reads the building from the arguments
     * set here.
     */
    public static FloorsFragment newInstance(final Building building) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(BUILDING, building);

        final FloorsFragment fragment = new FloorsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dependencies are injected before super.onCreate, so presenter and picasso are set before
        // any base-class lifecycle code runs and createPresenter can return them.
        injectDeps();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.from(getContext()).trackScreen(this);
        // loadData does nothing, so this call is what loads the floors, and it repeats on every
        // resume, not only on first creation.
        this.presenter.getFloors();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unbinder is set only in onViewCreated, so it is null if the view was never created.
        if (this.unbinder != null) unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_floors, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.unbinder = ButterKnife.bind(this, view);

        // The adapter starts with an empty list that setData fills later; buildingIsOpen always
        // reports true here.
        adapter = new FloorsAdapter(getContext(), new ArrayList<>(), picasso, new FloorAdapterHandler() {
            @Override
            public void onFloorClicked(Floor floor) {
                ((MainActivity)getActivity()).addFragment(FacilitiesFragment.newInstance(presenter.getCurrentBuilding(), floor));
            }

            @Override
            public void onMapButtonClicked(Floor floor) {
                presenter.onFloorMapButtonClicked(floor);
            }

            @Override
            public boolean buildingIsOpen() {
                return true;
            }
        });
        this.list.setLayoutManager(new LinearLayoutManager(getContext()));
        this.list.setAdapter(adapter);
    }

    private void injectDeps() {
        SpaceApplication.getAppComponent(getContext())
                .plus(new FloorsModule((Building)getArguments().getParcelable(BUILDING)))
                .inject(this);
    }

    @Override
    public void setData(final List<Floor> floors) {
        // The adapter update is posted to the UI thread, because RecyclerView adapters must be
        // changed there and this method does not control the caller's thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setFloors(floors);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void loadData(boolean pullToRefresh) { /* DO NADA */}

    @Override
    protected String getErrorMessage(Throwable e, boolean pullToRefresh) {
        ErrorLogger.log(TAG, "Search presenter failed to get facilities", e);
        return getString(R.string.loading_error);
    }

    @Override
    public FloorsPresenter createPresenter() {
        return presenter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows or hides the list's spacer depending on whether the session store has
        // reservations, checked again on each start.
        UIUtils.toggleSpacer(getContext(), list, presenter.hasReservations());
    }

    @Override
    public void setBuildingInfo(Building building) {
        ((MainActivity)getActivity()).setBuildingInfo(building);
    }

    @Override
    public void onMapButtonClicked(Floor floor, Building building) {
        ((MainActivity)getActivity()).openMapWithFloor(floor, building);
    }

    @Override
    public LceViewState<List<Floor>, FloorsView> createViewState() {
        // This view state keeps the floor list so Mosby can restore it; the list is read through
        // getData.
        return new CastedArrayListLceViewState<>();
    }

    /**
     * Returns the adapter's own list, so any saved state matches what is currently shown.
     */
    @Override
    public List<Floor> getData() {
        return this.adapter.getFloors();
    }

    interface FloorAdapterHandler {
        void onFloorClicked(Floor floor);
        void onMapButtonClicked(Floor floor);
        boolean buildingIsOpen();
    }
}
