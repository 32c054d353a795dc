/*
 * Declares the Retrofit endpoints of the spaces backend, and each annotated method becomes one
 * HTTP request against the configured base URL. Most calls return an RxJava 1 Observable. Payment
 * registration returns a Call that the caller runs itself, and the last three methods are suspend
 * functions for coroutines. Every method except the two authenticate overloads takes a header map,
 * so the caller supplies the authorization and identity headers on each request. Several endpoints
 * are declared twice with different return shapes, such as buildings and identities in both
 * Observable and suspend form.
 */
package fi.weldevel.aaltospace.api

import com.google.gson.JsonObject
import fi.weldevel.aaltospace.models.AuthResponse
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.FAQEntriesResponse
import fi.weldevel.aaltospace.models.FacilitiesResponse
import fi.weldevel.aaltospace.models.FacilityResponse
import fi.weldevel.aaltospace.models.FacilityResultsResponse
import fi.weldevel.aaltospace.models.Favorite
import fi.weldevel.aaltospace.models.FavoritePayload
import fi.weldevel.aaltospace.models.FeedbackCategoriesResponse
import fi.weldevel.aaltospace.models.FullDayReservationPayload
import fi.weldevel.aaltospace.models.IdentitiesResponse
import fi.weldevel.aaltospace.models.IdentityResponse
import fi.weldevel.aaltospace.models.MobileAuthPayload
import fi.weldevel.aaltospace.models.OpenAuthPayload
import fi.weldevel.aaltospace.models.PaymentCommitResponse
import fi.weldevel.aaltospace.models.PushRegistrationPayload
import fi.weldevel.aaltospace.models.RegisterPaymentRequestPayload
import fi.weldevel.aaltospace.models.RegisterPaymentResponse
import fi.weldevel.aaltospace.models.ReservableHours
import fi.weldevel.aaltospace.models.ReservationPayload
import fi.weldevel.aaltospace.models.ReservationResponse
import fi.weldevel.aaltospace.models.ReservationsResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

/**
 * Interface for spaces api service.
 */
interface ApiService {

    /**
     * Paths begin with a slash, so Retrofit resolves them from the root of the base URL's host and
     * drops any path the base URL has. This overload and the next have no header map because they
     * exchange a payload for an AuthResponse.
     */
    @POST("/api/auth/firebase")
    @Headers("Accept: application/json")
    fun authenticate(@Body payload: MobileAuthPayload): Observable<AuthResponse>

    /**
     * The tenant string fills the path segment. Unlike the other overload, this one fixes no
     * Accept header.
     */
    @POST("/api/auth/openid_connect/{tenant}")
    fun authenticate(@Path("tenant") tenant: String, @Body payload: OpenAuthPayload): Observable<AuthResponse>

    /**
     * Wrapping the body in Response lets the caller read the HTTP status and error body, instead
     * of getting an error signal for replies outside 2xx.
     */
    @GET("/api/identities/{id}")
    fun fetchIdentity(@HeaderMap headers: Map<String, String>, @Path("id") identityId: String): Observable<Response<IdentityResponse>>

    @GET("/api/identities")
    fun fetchIdentities(@HeaderMap headers: Map<String, String>): Observable<IdentitiesResponse>

    @GET("/api/my/buildings")
    fun fetchBuildings(@HeaderMap headers: Map<String, String>): Observable<List<Building>>

    @GET("/api/my/buildings/{id}/facilities")
    fun fetchBuildingFloors(@HeaderMap headers: Map<String, String>, @Path("id") buildingId: String): Observable<FacilitiesResponse>

    /**
     * The fixed query adds reservations_for_next=P4M, an ISO-8601 period of four months, to every
     * request. Retrofit omits status_on_time when onTimeDate is null, so the request then carries
     * only the fixed query.
     */
    @GET("/api/my/buildings/{buildingCode}/facilities/{spaceId}?reservations_for_next=P4M")
    fun fetchFacility(@HeaderMap headers: Map<String, String>, @Path("buildingCode") buildingCode: String,
                      @Path("spaceId") spaceId: String, @Query("status_on_time") onTimeDate: String?): Observable<FacilityResponse>

    @GET("/api/reservations")
    fun fetchReservations(@HeaderMap headers: Map<String, String>): Observable<ReservationsResponse>

    /**
     * The favourite resource is addressed by building code and space id. POST creates it from a
     * FavoritePayload body.
     */
    @POST("/api/buildings/{buildingCode}/facilities/{spaceId}/favourite")
    fun favoriteFacility(@HeaderMap headers: Map<String, String>,
                         @Path("buildingCode") buildingCode: String,
                         @Path("spaceId") spaceId: String,
                         @Body newFavourite: FavoritePayload
    ): Observable<Favorite>

    /**
     * The DELETE form sends no body and removes the same resource that favoriteFacility creates.
     */
    @DELETE("/api/buildings/{buildingCode}/facilities/{spaceId}/favourite")
    fun unFavoriteFacility(@HeaderMap headers: Map<String, String>,
                           @Path("buildingCode") buildingCode: String?,
                           @Path("spaceId") spaceId: String?
    ): Observable<Favorite>

    @POST("/api/reservations")
    fun makeReservation(@HeaderMap headers: Map<String, String>,
                        @Body payload: ReservationPayload
    ): Observable<ReservationResponse>

    /**
     * Uses its own path and payload type, separate from the timed reservation above.
     */
    @POST("/api/reservations/fullday")
    fun makeFullDayReservation(@HeaderMap headers: Map<String, String>,
                               @Body payload: FullDayReservationPayload
    ): Observable<ReservationResponse>

    @GET("/api/my/facilities")
    fun facilities(@HeaderMap headers: Map<String, String>): Observable<FacilitiesResponse>

    /**
     * The reply is kept as a raw Gson JsonObject rather than mapped to a model class.
     */
    @DELETE("/api/reservations/{reservationId}")
    fun cancelReservation(@HeaderMap headers: Map<String, String>, @Path("reservationId") reservationId: Int): Observable<JsonObject>

    /**
     * The reservation id fills the path and the payload carries the requested duration.
     */
    @POST("/api/reservations/{reservationId}/extension")
    fun extendReservation(@HeaderMap headers: Map<String, String>,
                          @Path("reservationId") reservationId: Int,
                          @Body payload: ExtendReservationPayload
    ): Observable<ReservationResponse>

    /**
     * Sent as a PATCH with a RatingBody, and the reply is not mapped to any model.
     */
    @PATCH("/api/buildings/{buildingCode}/facilities/{spaceId}/rate")
    fun rateFacility(@HeaderMap headers: Map<String, String>,
                     @Path("buildingCode") buildingCode: String,
                     @Path("spaceId") spaceId: String,
                     @Body rating: RatingBody
    ): Observable<Void>

    /**
     * Returns a Call rather than an Observable, so nothing is sent until the caller executes or
     * enqueues it. A Call can run only once.
     */
    @POST("/api/payments")
    fun registerPayment(@HeaderMap headers: Map<String, String>, @Body payload: RegisterPaymentRequestPayload): Call<RegisterPaymentResponse>

    @PUT("/api/payments/{transactionId}/process")
    fun processPayment(@HeaderMap headers: Map<String, String>, @Path("transactionId") transactionId: String): Observable<PaymentCommitResponse>

    /**
     * Same path as favoriteFacilities, but without stripped_response and parsed as a
     * FacilitiesResponse.
     */
    @GET("/api/my/favourites")
    fun myFavorites(@HeaderMap headers: Map<String, String>): Observable<FacilitiesResponse>

    /**
     * stripped_response=true is fixed in the path, and every entry of options is appended as a
     * further query parameter.
     */
    @GET("/api/facilities/available/reservable?stripped_response=true")
    fun searchFacilities(@HeaderMap headers: Map<String, String>, @QueryMap options: Map<String, String>): Observable<FacilityResultsResponse>

    /**
     * Same endpoint as searchFacilitiesByIds, but it queries by the space key.
     */
    @GET("/api/facilities/search")
    fun searchFacility(@HeaderMap headers: Map<String, String>, @Query("space") spaceId: String): Observable<FacilitiesResponse>

    /**
     * The ids arrive as one string, so a list of ids must be packed into this single query value.
     */
    @GET("/api/facilities/search")
    fun searchFacilitiesByIds(@HeaderMap headers: Map<String, String>, @Query("ids") spaceId: String): Observable<FacilitiesResponse>

    @GET("/api/my/favourites?stripped_response=true")
    fun favoriteFacilities(@HeaderMap headers: Map<String, String>): Observable<FacilityResultsResponse>

    @POST("/api/buildings/{buildingCode}/facilities/{spaceId}/temperature_change_requests")
    fun setTemperature(@HeaderMap headers: Map<String, String>,
                       @Path("buildingCode") buildingCode: String,
                       @Path("spaceId") spaceId: String,
                       @Body temperature: TemperaturePayload): Observable<Void>

    /**
     * Year and month are integer path segments, so one call covers a single month.
     */
    @GET("/api/my/buildings/{buildingCode}/reservable_hours/{year}/{month}")
    fun fetchReservableHours(@HeaderMap headers: Map<String, String>,
                             @Path("buildingCode") buildingCode: String,
                             @Path("year") year: Int,
                             @Path("month") month: Int): Observable<ReservableHours>

    @POST("/api/notifications/android/register")
    fun registerDevice(@HeaderMap headers: Map<String, String>, @Body payload: PushRegistrationPayload): Observable<JsonObject>

    /**
     * Sends no body, so the request carries nothing beyond the header map.
     */
    @DELETE("/api/notifications/android/unregister")
    fun unregisterDevice(@HeaderMap headers: Map<String, String>): Observable<JsonObject>

    @GET("/api/faq_entries")
    fun getFAQEntries(@HeaderMap headers: Map<String, String>): Observable<FAQEntriesResponse>

    @GET("/api/feedback_categories")
    fun getFeedbackCategories(@HeaderMap headers: Map<String, String>): Observable<FeedbackCategoriesResponse>

    /**
     * Coroutine counterpart of fetchBuildings on the same path. Because it returns the body
     * directly, a reply outside 2xx throws HttpException.
     */
    @GET("/api/my/buildings")
    suspend fun buildings(@HeaderMap headers: Map<String, String>): List<Building>

    /**
     * Returning Response means a reply outside 2xx does not throw, so the caller must check
     * isSuccessful before using the body.
     */
    @GET("/api/identities/{id}")
    suspend fun identity(
        @HeaderMap headers: Map<String, String>,
        @Path("id") identityId: String,
    ): Response<IdentityResponse>

    /**
     * Coroutine counterpart of fetchIdentities, also wrapped in Response so that error statuses
     * come back as values.
     */
    @GET("/api/identities")
    suspend fun identities(
        @HeaderMap headers: Map<String, String>,
    ): Response<IdentitiesResponse>
}
