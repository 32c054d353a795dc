/*
 * Shows the facilities of one building floor as a list, or a message when none remain after
 * filtering. newInstance packs the building and floor into the arguments. onCreate reads them and
 * builds a subcomponent whose module creates the presenter for that floor. The first onCreateView
 * inflates and binds the layout, installs the adapter and asks the presenter for data, and results
 * arrive in onFacilitiesLoaded, which applies them on the UI thread. Tapping a row pushes a
 * FacilityFragment through MainActivity.
 */
package fi.weldevel.aaltospace.facilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.squareup.picasso.Picasso;

import fi.weldevel.aaltospace.Analytics;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FacilitiesFragment extends MvpFragment<FacilitiesView, FacilitiesPresenter> implements FacilitiesView  {
    private static final String TAG = FacilitiesFragment.class.getCanonicalName();

    private static final String SELECTED_FLOOR = "SELECTED_FLOOR";
    private static final String SELECTED_BUILDING = "SELECTED_BUILDING";
    /**
     * Kept so that returning to this fragment reuses the same view hierarchy, adapter and loaded
     * rows instead of rebuilding them.
     */
    private View cachedView;

    @BindView(R.id.facilities_list) RecyclerView list;
    @BindView(R.id.no_rooms_message) TextView noRoomsMessage;

    @Inject FacilitiesPresenter presenter;
    @Inject Picasso picasso;

    FacilitiesAdapter adapter;

    public static FacilitiesFragment newInstance(Building building, Floor floor) {
        Bundle args = new Bundle();

        args.putParcelable(SELECTED_FLOOR, floor);
        args.putParcelable(SELECTED_BUILDING, building);

        FacilitiesFragment fragment = new FacilitiesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Floor floor = getArguments().getParcelable(SELECTED_FLOOR);
        Building building = getArguments().getParcelable(SELECTED_BUILDING);

        // Injection runs before super.onCreate so presenter and picasso are set before any
        // base-class lifecycle code can ask for them.
        this.injectDeps(floor, building);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.cachedView == null) {
            this.cachedView = inflater.inflate(R.layout.fragment_facilities, container, false);


            ButterKnife.bind(this, this.cachedView);


            list.setLayoutManager(new LinearLayoutManager(getContext()));

            // The adapter starts with an empty list, and rows appear once onFacilitiesLoaded
            // supplies data. The click callback casts the host activity to MainActivity, so this
            // fragment must be hosted there.
            adapter = new FacilitiesAdapter(getContext(), new ArrayList<>(), picasso,
                    (facility) -> ((MainActivity) getActivity())
                            .addFragment(FacilityFragment.Companion.newInstance(facility, null, false)));

            list.setAdapter(adapter);


            // Starts a load; the result comes back asynchronously through onFacilitiesLoaded.
            presenter.getFacilities();

            return this.cachedView;
        } else{
            // On later calls the cached view is returned unchanged, with no new request made from
            // here.
            return cachedView;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows or hides a spacer in the list depending on whether the session has reservations;
        // doing it in onStart picks up changes made while the fragment was stopped.
        UIUtils.toggleSpacer(getContext(), list, presenter.hasReservations());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.from(getContext()).trackScreen(this);
    }

    @Override
    public FacilitiesPresenter createPresenter() {
        return this.presenter;
    }

    private void injectDeps(Floor floor, Building building) {
        SpaceApplication.getAppComponent(getContext())
                .plus(new FacilitiesModule(floor, building))
                .inject(this);
    }

    @Override
    public void onFacilitiesLoaded(final List<Facility> filtered, final Identity identity, boolean isSearchFilterOn) {
        // Results can come from the presenter's Rx chain off the main thread, so views are touched
        // only inside runOnUiThread.
        getActivity().runOnUiThread(() -> {
            // On an empty result the list is hidden and the message depends on the filter: with a
            // filter on it says no rooms match, otherwise that there are no accessible rooms.
            if (filtered.size() > 0) {

                list.setVisibility(View.VISIBLE);
                noRoomsMessage.setVisibility(View.GONE);
                // setFacilities sorts and swaps the list without notifying, hence the explicit
                // notifyDataSetChanged.
                adapter.setFacilities(filtered);
                adapter.notifyDataSetChanged();
            } else {

                list.setVisibility(View.GONE);
                if (isSearchFilterOn)
                    noRoomsMessage.setText(getString(R.string.no_rooms_match));
                else
                    noRoomsMessage.setText(getString(R.string.no_accessible_rooms));
                noRoomsMessage.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Forwards building and floor to MainActivity's toolbar; the presenter calls this after each
     * load.
     */
    @Override
    public void setToolbarInfo(Building building, Floor floor) {
        ((MainActivity) getActivity()).setBuildingInfo(building);
        ((MainActivity) getActivity()).setFloorInfo(floor);
    }

    /**
     * Callback that receives the facility of the tapped row from the adapter.
     */
    public interface FacilityClickListener {
        void onFacilityClicked(Facility facility);
    }
}
