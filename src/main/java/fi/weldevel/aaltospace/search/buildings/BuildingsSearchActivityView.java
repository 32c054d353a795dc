/*
 * Receives the buildings that match the latest query, to show as the result list.
 */
package fi.weldevel.aaltospace.search.buildings;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import fi.weldevel.aaltospace.models.Building;

import java.util.List;

public interface BuildingsSearchActivityView extends MvpView {
    void onBuildings(List<Building> searchedBuildings);
}
