/*
 * Lists the callbacks RoomPresenter uses to update the room screen. They add to the load, content
 * and error methods of the Mosby LCE view, whose data type here is Facility.
 */
package fi.weldevel.aaltospace.room;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView;

import fi.weldevel.aaltospace.find_space.SearchQuery;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.models.ServiceLevelSpec;

import java.util.List;

public interface RoomView extends MvpLceView<Facility> {
	void onFacilityReservations(List<Reservation> reservations);

	void onUnableToReserve(Throwable t);

	void reservationOngoing(boolean b);

	void onLowRating(BaseFacility baseFacility);

	void setUserRating(int userRating);

	void onFutureReservationButtonClick(Facility facility, SearchQuery query);

	void showAirconControls(boolean visible);

	/**
	 * Receives the facility, its building from DataProvider, and a spec that is null when no
	 * identity is set.
	 */
	void withServiceLevelSpec(Facility f, Building b, ServiceLevelSpec spec);
}
