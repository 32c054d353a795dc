/*
 * Drives the main screen: it turns user actions and app events into service, data and session
 * calls, and reports results back to the MainView through ifViewAttached or getView. Logout is a
 * chain: it clears local data and the Intercom session, starts the oblenexAdapter clear, signs out
 * through AuthUI unless the session is an email login, unregisters the device on the server, and
 * only then wipes the session and tells the view. Other calls refresh identities and
 * current-building floors, cancel the ongoing reservation, register the FCM token once Play
 * services check out, and resolve facilities from app links, reservations or map selections.
 */
package fi.weldevel.aaltospace;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;

import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.db.RoomReservation;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Device;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.models.Identities;
import fi.weldevel.aaltospace.models.PushRegistrationPayload;
import fi.weldevel.aaltospace.utils.AppLinkHandler;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.RxUtils;
import fi.weldevel.aaltospace.utils.SessionStore;

import io.intercom.android.sdk.Intercom;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.Dispatchers;

import rx.functions.Action1;

import timber.log.Timber;

public class MainPresenter extends ReductorPresenter<MainView> {

	private static final String TAG = MainPresenter.class.getCanonicalName();

	private final Context context;
	private final SessionStore sessionStore;
	private final DataStore dataStore;
	private final IRealService service;
	private final Intercom intercom;
	private final DataProvider provider;
	private final OblenexAdapter oblenexAdapter;
	/**
	 * Re-entry guard for the logout chain; it is set on the first logout call and never reset in
	 * this class, so later calls on the same presenter do nothing.
	 */
	private boolean loggingOut = false;

	public MainPresenter(Context context, SessionStore sessionStore, DataStore dataStore, IRealService service, Intercom intercom, DataProvider provider, OblenexAdapter oblenexAdapter) {
		super(context);
		this.context = context;
		this.sessionStore = sessionStore;
		this.dataStore = dataStore;
		this.service = service;
		this.intercom = intercom;
		this.provider = provider;
		this.oblenexAdapter = oblenexAdapter;
	}

	public void onLogoutClicked(FragmentActivity activity, final boolean unauthorized, final boolean oblenexLogin) {
		if (loggingOut) {
			return;
		}
		loggingOut = true;

		dataStore.clear();
		intercom.logout();

		// The completion callback only logs and runs in the IO dispatcher's context; nothing later
		// in this method waits for it.
		oblenexAdapter.clear(new Continuation<Unit>() {
			@Override
			public void resumeWith(@org.jetbrains.annotations.NotNull Object o) {
				Timber.d("resumeWith");
			}

			@org.jetbrains.annotations.NotNull
			@Override
			public CoroutineContext getContext() {
				return Dispatchers.getIO();
			}
		});

		if (!sessionStore.isEmailLogin()) {
			// The listener fires whether sign-out succeeds or fails, so unregistration always
			// follows.
			AuthUI.getInstance().signOut(activity).addOnCompleteListener(new OnCompleteListener<Void>() {
				public void onComplete(@NonNull Task<Void> task) {
					unregisterDevice(unauthorized, oblenexLogin);
				}
			});
		} else {
			unregisterDevice(unauthorized, oblenexLogin);
		}
	}

	/**
	 * Both the success and the error handler lead to onUnregistered, so a failed network call
	 * never stalls logout.
	 */
	private void unregisterDevice(final boolean unauthorized, final boolean oblenexLogin) {
		service.unregisterDevice()
				.compose(RxUtils.applySchedulers())
				.subscribe(new Action1<JsonObject>() {
					@Override
					public void call(JsonObject jsonObject) {
						onUnregistered(unauthorized, oblenexLogin);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						onUnregistered(unauthorized, oblenexLogin);
					}
				});
	}

	private void onUnregistered(boolean unauthorized, boolean oblenexLogin) {
		// The login type and policy are read before sessionStore.clear() so the view gets the
		// values of the session being ended.
		boolean emailLogin = sessionStore.isEmailLogin();
		String policy = sessionStore.getPolicy();
		sessionStore.clear();
		ifViewAttached(view -> view.onSessionCleared(unauthorized, emailLogin, policy, oblenexLogin));
	}

	public LiveData<Identities> getIdentities() {
		return provider.identitiesLiveData();
	}

	public void fetchUpdates() {
		// The result is ignored and errors are only logged; this call is started even when the
		// floor refresh below is skipped.
		provider.getIdentityWithRoomReservations(true)
				.subscribe(RxUtils.noop(), RxUtils.error(TAG));

		if (!provider.hasCurrentBuilding()) return;

		// Floors are fetched by the current building's code and stored back through the provider
		// on the scheduler that RxUtils.applySchedulers sets up.
		provider.getCurrentBuilding()
				.map(Building::getCode)
				.flatMap(provider::getFloorsHashMap)
				.compose(RxUtils.applySchedulers())
				.subscribe(provider::updateCurrentBuildingFloors, e-> ErrorLogger.log(TAG, "Error while fetching main activity updates", e));
	}

	public void onReservationTimerEnd() {
		dataStore.removeAdHocReservation();
	}

	public void cancelReservation() {
		// With no ongoing normal reservation, nothing is sent and no local state changes.
		RoomReservation reservation = sessionStore.getOngoingNormalReservation(true);
		if (reservation != null) {
			service.cancelReservation(reservation.getReservationId())
					.compose(RxUtils.applySchedulers())
					.subscribe(
							onReservationCancelSuccess(),
							onReservationCancelFail()
					);
		}
	}

	private Action1<JsonObject> onReservationCancelSuccess() {
		return jsonObject -> {
			// The local ad hoc reservation is removed after a successful cancel.
			dataStore.removeAdHocReservation();
		};
	}

	private Action1<Throwable> onReservationCancelFail() {
		return e -> {
			// It is also removed after a failed cancel, so local state clears even if the server
			// still holds the booking.
			dataStore.removeAdHocReservation();
			ErrorLogger.log(TAG, "Failed to cancel reservation", e);
		};
	}

	public void registerFCM() {
		// Both guards return silently; the Play services check may show an error or close the view
		// as a side effect.
		if (!checkPlayServices()) return;

		if (!sessionStore.needToSendFcmToken()) return;

		service.registerDevice(new PushRegistrationPayload(new Device(sessionStore.getFcmToken())))
				.compose(RxUtils.applySchedulers())
				.subscribe(jsonObject -> sessionStore.setFcmTokenSent(true),
						e -> ErrorLogger.log(TAG, "Failed to register device for FCM", e));
	}

	public void buildingSelected(Building building) {
		provider.setCurrentBuildingId(building.getCode());
	}

	void onAppLinkUri(Uri uri) {
		new AppLinkHandler(provider, uri)
				.handleUri()
				.subscribe(
						facility -> ifViewAttached(mainView -> mainView.onLinkFacility(facility)),
						e -> ifViewAttached(mainView -> mainView.onLinkFacilityFailed(e))
				);
	}

	/**
	 * Returns true only on SUCCESS; a user-resolvable error shows the Play services error in the
	 * view, and any other code logs and finishes the view; both return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				if(getView() != null) getView().showPlayServicesError(apiAvailability, resultCode);
			} else {
				Log.e(TAG, "The device is not supported!");
				if(getView() != null) getView().finish();
			}
			return false;
		}
		return true;
	}

	public void selectFacilityId(String spaceId, int reservationId) {
		// Both the space id and the building code stored for that reservation must be non-null;
		// otherwise nothing happens.
		String buildingCode = sessionStore.getReservationFacilityBuildingId(spaceId, reservationId);
		if (spaceId != null && buildingCode != null) {
			findFacility(buildingCode, spaceId);
		}
	}

	public void findFacility(String buildingId, String spaceId) {
		provider.findFacility(buildingId, spaceId)
				.compose(RxUtils.applySchedulers())
				.subscribe(facility ->
						ifViewAttached(mainView -> mainView.onOpenFacility(facility)),
						RxUtils.error(TAG));
	}

	/**
	 * Delegates through the facility's space id, so the same null rules apply.
	 */
	public void selectFacilityId(Facility facility, int reservationId) {
		selectFacilityId(facility.getSpaceId(), reservationId);
	}

	void startSearchForCurrentBuilding(boolean reservable, boolean preReservable) {
		provider.getCurrentBuilding()
				.compose(RxUtils.applySchedulers())
				.subscribe(
						building -> ifViewAttached(mainView ->
								mainView.startSearch(building, reservable, preReservable)),
						RxUtils.error(TAG)
				);
	}

	void updateToolbarStatus(Facility facility) {
		// The building is looked up at once by code, and the view then gets it along with the
		// floor that holds the facility.
		Building building = provider.findFacilityBuilding(facility.getBuildingCode());
		ifViewAttached(mainView -> {
			mainView.withBuilding(building);
			mainView.setFloorInfo(building.findFloorFor(facility));
		});
	}

	void handleFromMapToList(final Building building, final String floorName) {
		final Floor floor = building.findFloorWithName(floorName);
		// A floor name with no match on the building is ignored and the view is not called.
		if (floor != null) {
			ifViewAttached(mainView -> mainView.handleFromMapToList(building, floor));
		}
	}

}
