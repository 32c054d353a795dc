/*
 * Wraps an ApiService for the app. Each method picks a header from HeaderProvider (identity,
 * authenticated, or otherIdentity for a given id), forwards the call, and usually unwraps the
 * response wrapper into its list or object. Most calls return RxJava 1 Observables, while
 * buildings, identities and identity are suspend functions. fetchIdentityWithDetails and
 * fetchIdentitiesWithReservations combine several requests into one result. When an identity
 * lookup answers 404 or 403, a local "identity_not_found" broadcast is sent so that listeners can
 * react.
 */
package fi.weldevel.aaltospace.api

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.JsonObject

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.db.RoomReservation
import fi.weldevel.aaltospace.models.AuthResponse
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.FAQEntry
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FacilityResult
import fi.weldevel.aaltospace.models.Favorite
import fi.weldevel.aaltospace.models.FavoritePayload
import fi.weldevel.aaltospace.models.FeedbackCategory
import fi.weldevel.aaltospace.models.FullDayReservationPayload
import fi.weldevel.aaltospace.models.IdentitiesResponse
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.models.IdentityWithDetails
import fi.weldevel.aaltospace.models.IdentityWithReservations
import fi.weldevel.aaltospace.models.MobileAuthPayload
import fi.weldevel.aaltospace.models.OpenAuthPayload
import fi.weldevel.aaltospace.models.PaymentCommitResponse
import fi.weldevel.aaltospace.models.PushRegistrationPayload
import fi.weldevel.aaltospace.models.RegisterPaymentRequestPayload
import fi.weldevel.aaltospace.models.RegisterPaymentResponse
import fi.weldevel.aaltospace.models.ReservableHours
import fi.weldevel.aaltospace.models.Reservation
import fi.weldevel.aaltospace.models.ReservationPayload

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

import org.joda.time.DateTime

import retrofit2.Call

import rx.Observable

import timber.log.Timber

class RealService(
    private val apiService: ApiService,
    private val provider: HeaderProvider,
    private val localBroadcastManager: LocalBroadcastManager
) : IRealService {

    /**
     * True only for HTTP 404 and 403, so 403 gives true and 401 gives false; fetchIdentity and
     * identity use it to decide whether to send the identity_not_found broadcast.
     */
    val needsAnotherIdentity: (Int) -> Boolean = { code -> listOf(404, 403).contains(code) }

    override fun authenticate(payload: MobileAuthPayload): Observable<AuthResponse> {
        return apiService.authenticate(payload)
    }

    /**
     * The open-auth variant adds a tenant parameter read from the app's string resources, so
     * SpaceApplication's context must be available when this is called.
     */
    override fun authenticate(payload: OpenAuthPayload): Observable<AuthResponse> {
        return apiService.authenticate(
            SpaceApplication.getContext().getString(R.string.b2c_tenant_param),
            payload
        )
    }

    override suspend fun buildings(): List<Building> {
        return apiService.buildings(provider.identity)
    }

    override fun fetchReservableHours(buildingCode: String, dateTime: DateTime, monthsToFuture: Int): Observable<ReservableHours> {
        // rangeTo is inclusive, so monthsToFuture = 2 starting in January fetches January,
        // February and March. A negative value gives an empty range, and only the blank seed is
        // emitted.
        return Observable.from(0.rangeTo(monthsToFuture).map { dateTime.plusMonths(it) })
            .flatMap { apiService.fetchReservableHours(provider.identity, buildingCode, it.year, it.monthOfYear) }
            .reduce(ReservableHours.blank()) { a, b -> a.plus(b) }
    }

    override fun fetchBuildings(): Observable<List<Building>> {
        return apiService.fetchBuildings(provider.identity)
    }

    override fun fetchBuildingFloors(id: String): Observable<List<Facility>> {
        return apiService.fetchBuildingFloors(provider.identity, id)
            .map { it.facilities }
    }

    override fun fetchFacility(buildingId: String, spaceId: String, status: String?): Observable<Facility> {
        return apiService.fetchFacility(provider.identity, buildingId, spaceId, status)
            .map { it.facility }
    }

    override fun rateFacility(buildingId: String, spaceId: String, rating: RatingBody): Observable<Void> {
        return apiService.rateFacility(provider.identity, buildingId, spaceId, rating)
    }

    override fun fetchReservations(id: String): Observable<List<Reservation>> {
        // The header is built with otherIdentity(id) rather than the current identity, so the
        // request is made on behalf of the passed id.
        return apiService.fetchReservations(provider.otherIdentity(id)).map { it.reservations }
    }

    override fun makeReservation(payload: ReservationPayload): Observable<Reservation> {
        return apiService.makeReservation(provider.identity, payload).map { it.reservation }
    }

    override fun makeFullDayReservation(payload: FullDayReservationPayload): Observable<Reservation> {
        return apiService.makeFullDayReservation(provider.identity, payload).map { it.reservation }
    }

    override fun extendReservation(id: Int, payload: ExtendReservationPayload): Observable<Reservation> {
        return apiService.extendReservation(provider.identity, id, payload).map { it.reservation }
    }

    override fun cancelReservation(id: Int): Observable<JsonObject> {
        return apiService.cancelReservation(provider.identity, id)
    }

    override suspend fun identities(): IdentitiesResponse {
        val response = apiService.identities(provider.authenticated)
        return if (response.code() == 102) { // Still processing, try again in 5 seconds
            delay(TimeUnit.SECONDS.toMillis(5))
            // Retries by recursion every 5 seconds, with no limit on attempts, until the server
            // returns a code other than 102.
            identities()
        } else {
            // The body is force-unwrapped, so a response that has no body throws
            // NullPointerException here.
            response.body()!!
        }
    }

    override fun fetchIdentities(): Observable<List<Identity>> {
       return apiService.fetchIdentities(provider.authenticated).map { it.identities }
           .doOnNext { identities ->
               Timber.d("Hello, did get identities from the network, here they are:\n " +
                       ("${identities.map { "${it.group} - ${it.id}\n" }}"))
           }
    }

    override fun fetchIdentity(id: String): Observable<Identity> {
        return apiService.fetchIdentity(provider.identity, id)
            .doOnNext {
                // The broadcast is a side effect that runs before the body is read.
                if (needsAnotherIdentity(it.code()))
                    localBroadcastManager.sendBroadcast(Intent("identity_not_found"))
            }
            .map { it.body()?.identity }
            .filter { it != null }.map { it!! }
    }

    override fun fetchIdentityWithDetails(id: String): Observable<IdentityWithDetails> {
        // Reservations are fetched for provider.selectedIdentity, not for the id argument, and
        // converted to RoomReservation entries.
        val resObs = fetchReservations(provider.selectedIdentity).map {
            it.map { RoomReservation.build(it) }
        }
        val favObs = fetchFavorites().map {
            it.map { Favorite.build(it) }
        }
        val identityObs = fetchIdentity(id)
        // zip pairs the first emission of each source. If fetchIdentity emits nothing (403/404),
        // the zip emits nothing either.
        return Observable.zip(identityObs, favObs, resObs, { identity, faves, reservations ->
            IdentityWithDetails(identity, faves, reservations)
        })
    }

    override fun fetchIdentitiesWithReservations(): Observable<List<IdentityWithReservations>> {
        // Builds the result for one identity. The service is passed in explicitly so that the
        // private apiService and provider can be reached from this local function.
        fun fetchReservationsFor(service: RealService, activeIdentity: Identity): Observable<IdentityWithReservations> {
            // share() lets the facility lookup below and the zip use the same reservations request
            // instead of subscribing twice.
            val reservations = service.fetchReservations(activeIdentity.id).share()
            // Unique facility ids from all reservations go into one search request. For example,
            // ids A1, B2, A1 become the query value "A1,B2".
            val facilities = reservations
                .flatMap { Observable.from(it) }
                .map { it.facility.id }
                .distinct()
                .toList()
                .flatMap { ids ->
                    service.apiService.searchFacilitiesByIds(service.provider.otherIdentity(activeIdentity.id), ids.joinToString(","))
                }
                .map { it.facilities }

            return Observable.zip(Observable.just(activeIdentity), facilities, reservations,
                { identity, facility, reservation ->
                    IdentityWithReservations(identity, reservation, facility)
                })
        }
        // Each identity's work runs through flatMap, so toList collects one
        // IdentityWithReservations per identity in completion order, not in the order the server
        // listed them.
        return apiService.fetchIdentities(provider.authenticated).map { it.identities }
            .flatMap { Observable.from(it) }
            .flatMap { fetchReservationsFor(this, it) }.toList()
    }

    override suspend fun identity(id: String): Identity {
        val response = apiService.identity(provider.identity, id)
        // On 404 or 403 this returns Identity.blank() after broadcasting, instead of throwing.
        return if (needsAnotherIdentity(response.code())) {
            localBroadcastManager.sendBroadcast(Intent("identity_not_found"))
            Identity.blank()
        } else {
            // Any other code is treated as success, and a missing body throws
            // NullPointerException.
            response.body()!!.identity
        }
    }

    override fun registerDevice(payload: PushRegistrationPayload): Observable<JsonObject> {
        // Registration uses the authenticated header, while unregisterDevice uses the identity
        // header.
        return apiService.registerDevice(provider.authenticated, payload)
    }

    override fun unregisterDevice(): Observable<JsonObject> {
        return apiService.unregisterDevice(provider.identity)
    }

    override fun searchFacility(space: String): Observable<List<Facility>> {
        return apiService.searchFacility(provider.identity, space).map { it.facilities }
    }

    override fun searchFacilities(options: Map<String, String>): Observable<List<FacilityResult>> {
        return apiService.searchFacilities(provider.identity, options).map { it.facilities }
    }

    override fun searchFacilitiesByIds(ids: List<String>): Observable<List<Facility>> {
        // The ids are sent as one comma-separated query value.
        return apiService.searchFacilitiesByIds(provider.identity, ids.joinToString(","))
            .map { it.facilities }
    }

    override fun setTemperature(buildingCode: String, spaceId: String, payload: TemperaturePayload): Observable<Void> {
        return apiService.setTemperature(provider.identity, buildingCode, spaceId,  payload)
    }

    override fun fetchFavorites(): Observable<List<Facility>> {
        return apiService.myFavorites(provider.identity).map { it.facilities }
    }

    override fun favoriteFacilities(): Observable<List<FacilityResult>> {
        return apiService.favoriteFacilities(provider.identity).map { it.facilities }
    }

    override fun favoriteFacility(
        buildingCode: String,
        spaceId: String,
        payload: FavoritePayload
    ): Observable<Favorite> {
        return apiService.favoriteFacility(provider.identity, buildingCode, spaceId, payload)
    }

    override fun unFavoriteFacility(buildingCode: String, spaceId: String): Observable<Favorite> {
        return apiService.unFavoriteFacility(provider.identity, buildingCode, spaceId)
    }

    override fun faqEntries(): Observable<List<FAQEntry>> {
        return apiService.getFAQEntries(provider.identity).map { it.faqEntries }
    }

    override fun feedbackCategories(): Observable<List<FeedbackCategory>> {
        return apiService.getFeedbackCategories(provider.identity).map {it.feedbackCategories }
    }

    override fun registerPayment(payload: RegisterPaymentRequestPayload): Call<RegisterPaymentResponse> {
        // Unlike the other methods, this returns a Retrofit Call, which the caller must execute or
        // enqueue itself.
        return apiService.registerPayment(provider.identity, payload)
    }

    override fun processPayment(transactionId: String): Observable<PaymentCommitResponse> {
        return apiService.processPayment(provider.identity, transactionId)
    }
}
