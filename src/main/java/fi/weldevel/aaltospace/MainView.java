/*
 * Lists the callbacks MainPresenter uses to drive the main screen: facility and floor display,
 * search, Play services errors, app-link results and session teardown.
 */
package fi.weldevel.aaltospace;

import com.google.android.gms.common.GoogleApiAvailability;
import com.hannesdorfmann.mosby3.mvp.MvpView;

import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.models.Reservation;

public interface MainView extends MvpView {
	void startRegistrationIntentService();

	void showPlayServicesError(GoogleApiAvailability googleApiAvailability, int resultCode);

	void finish();

	void onOpenFacility(Facility facility);

	void updateSheet(Reservation reservation);

	void withBuilding(Building building);

	void startSearch(Building building, boolean reservable, boolean preReservable);

	void handleFromMapToList(Building building, Floor floor);

	void setFloorInfo(Floor floor);

	void showFloorList();

	void onLinkFacility(Facility facility);

	void onLinkFacilityFailed(Throwable e);

	/**
	 * Called once the session is wiped at the end of logout, with the login type and policy read
	 * before the wipe.
	 */
	void onSessionCleared(boolean unauthorized, boolean emailLogin, String policy, boolean oblenexLogin);
}
