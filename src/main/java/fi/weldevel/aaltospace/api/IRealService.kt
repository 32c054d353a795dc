/*
 * Declares the app-level API contract, mirroring most ApiService endpoints. No signature takes a
 * header map, and results come unwrapped as models or lists such as Identity, Facility and
 * Reservation. Most methods return an RxJava 1 Observable. registerPayment returns a Retrofit Call
 * that the caller must execute, and the last three are suspend functions. Implementations
 * therefore have to supply the authentication headers and unpack the response wrappers themselves.
 */
package fi.weldevel.aaltospace.api

import com.google.gson.JsonObject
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
import org.joda.time.DateTime
import retrofit2.Call
import rx.Observable

/**
 * Interface for real api service implementation.
 */
interface IRealService {

    fun authenticate(payload: MobileAuthPayload): Observable<AuthResponse>

    fun authenticate(payload: OpenAuthPayload): Observable<AuthResponse>

    fun fetchIdentity(id: String): Observable<Identity>

    fun fetchIdentityWithDetails(id: String): Observable<IdentityWithDetails>

    fun fetchIdentities(): Observable<List<Identity>>

    fun fetchIdentitiesWithReservations(): Observable<List<IdentityWithReservations>>

    fun fetchBuildings(): Observable<List<Building>>

    fun fetchBuildingFloors(id: String): Observable<List<Facility>>

    /**
     * onTime may be null, matching the optional status_on_time query in ApiService.
     */
    fun fetchFacility(buildingId: String, spaceId: String, onTime: String?): Observable<Facility>

    fun fetchFavorites(): Observable<List<Facility>>

    /**
     * ApiService's reservations endpoint has no id parameter, so identityId cannot travel in its
     * path or query.
     */
    fun fetchReservations(identityId: String): Observable<List<Reservation>>

    fun searchFacility(spaceId: String): Observable<List<Facility>>

    fun searchFacilities(options: Map<String, String>): Observable<List<FacilityResult>>

    /**
     * Takes a list, while ApiService.searchFacilitiesByIds accepts a single ids string, so the ids
     * have to be joined into one value.
     */
    fun searchFacilitiesByIds(facilityIds: List<String>): Observable<List<Facility>>

    fun cancelReservation(reservationId: Int): Observable<JsonObject>

    fun extendReservation(reservationId: Int, payload: ExtendReservationPayload): Observable<Reservation>

    fun favoriteFacility(buildingId: String, spaceId: String, payload: FavoritePayload): Observable<Favorite>

    /**
     * ApiService fetches reservable hours for a single year and month per request, while this
     * method takes a date and a count of months.
     */
    fun fetchReservableHours(buildingCode: String, date: DateTime, monthsToFuture: Int): Observable<ReservableHours>

    fun favoriteFacilities(): Observable<List<FacilityResult>>

    fun makeReservation(payload: ReservationPayload): Observable<Reservation>

    fun makeFullDayReservation(payload: FullDayReservationPayload): Observable<Reservation>

    /**
     * Returns an unstarted Call, so the caller decides whether to execute it synchronously or
     * enqueue it.
     */
    fun registerPayment(body: RegisterPaymentRequestPayload): Call<RegisterPaymentResponse>

    fun processPayment(transactionId: String): Observable<PaymentCommitResponse>

    fun setTemperature(buildingCode: String, spaceId: String, payload: TemperaturePayload): Observable<Void>

    fun unFavoriteFacility(buildingId: String, spaceId: String): Observable<Favorite>

    fun registerDevice(payload: PushRegistrationPayload): Observable<JsonObject>

    fun unregisterDevice(): Observable<JsonObject>

    fun faqEntries(): Observable<List<FAQEntry>>

    fun feedbackCategories(): Observable<List<FeedbackCategory>>

    fun rateFacility(buildingId: String, spaceId: String, rating: RatingBody): Observable<Void>

    suspend fun buildings(): List<Building>

    /**
     * Returns a bare Identity where ApiService.identity returns a Response wrapper, so the
     * implementation must turn an unsuccessful reply into a value or an exception.
     */
    suspend fun identity(id: String): Identity

    /**
     * Returns the response model itself rather than a list of identities.
     */
    suspend fun identities(): IdentitiesResponse
}
