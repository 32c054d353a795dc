/*
 * Loads the floors of one fixed building and feeds them to the attached FloorsView. getFloors
 * subscribes to the data provider's floor stream. For each list it receives, it sets the building
 * info, then the data, then switches the view to content, but only while a view is attached.
 * Failures are only logged, so the view is not moved to its error state here. Map-button clicks go
 * to the view together with the building.
 */
package fi.weldevel.aaltospace.floors;

import android.content.Context;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.ReductorPresenter;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.util.List;

import rx.functions.Action1;

public class FloorsPresenter extends ReductorPresenter<FloorsView> {
    private static final String TAG = "fi.weldevel.aaltospace.floors.FloorsPresenter";
    private final DataProvider dataProvider;
    private final SessionStore store;
    private final Building building;

    public FloorsPresenter(Context context, final Building building, final DataProvider dataProvider, final SessionStore store) {
        super(context);
        this.store = store;
        this.dataProvider = dataProvider;
        this.building = building;
    }

    public Building getCurrentBuilding() {
        return this.building;
    }

    /**
     * The building code is the lookup key; each call starts a new subscription, and FloorsFragment
     * calls this on every resume.
     */
    public void getFloors() {
        dataProvider.getBuildingFloors(building.getCode())
                .subscribe(onFloorList(), onFloorsFailed());
    }

    private Action1<Throwable> onFloorsFailed() {
        return e -> ErrorLogger.log(TAG, "Failed to load floors", e);
    }

    private Action1<List<Floor>> onFloorList() {
        return new Action1<List<Floor>>() {
            @Override
            public void call(final List<Floor> floors) {
                // Results that arrive while no view is attached are dropped.
                ifViewAttached(view -> {
                    view.setBuildingInfo(building);
                    view.setData(floors);
                    view.showContent();
                });
            }
        };
    }

    boolean hasReservations() {
        return store.hasReservations();
    }

    void onFloorMapButtonClicked(final Floor floor) {
        ifViewAttached(v -> v.onMapButtonClicked(floor, building));
    }
}
