/*
 * Mosby loading-content-error view whose content is the list of buildings.
 */
package fi.weldevel.aaltospace.buildings;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView;

import fi.weldevel.aaltospace.models.Building;

import java.util.List;

public interface BuildingsView extends MvpLceView<List<Building>> {

}
