/*
 * Contract the presenter uses to hand results to the screen: the filtered facilities, the
 * identity, whether a search filter is on, and the building and floor for the toolbar.
 */
package fi.weldevel.aaltospace.facilities;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.models.Identity;

import java.util.List;

public interface FacilitiesView extends MvpView {

    void onFacilitiesLoaded(final List<Facility> facilities, final Identity identity,  boolean isSearchFilterOn);
    void setToolbarInfo(Building building, Floor floor);
}
