/*
 * View contract for the floors screen: Mosby's load-content-error methods for a floor list, plus
 * building info and map requests.
 */
package fi.weldevel.aaltospace.floors;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView;

import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Floor;

import java.util.List;

public interface FloorsView extends MvpLceView<List<Floor>> {
    void setBuildingInfo(Building building);
    void onMapButtonClicked(Floor floor, Building building);
}
